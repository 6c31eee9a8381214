// Stand-in for com.esri.arcgis.arcade.fn.FunctionAnnotations: NewFunctionAPI marks the public
// methods of an object given to ArcadeEvaluator.Builder.withInstanceFunctions that expressions
// may call (by method name and number of arguments).
package com.esri.arcgis.arcade.fn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class FunctionAnnotations {
    private FunctionAnnotations() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface NewFunctionAPI {
    }
}
