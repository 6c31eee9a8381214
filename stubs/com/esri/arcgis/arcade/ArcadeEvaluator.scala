// Stand-in for com.esri.arcgis.arcade.ArcadeEvaluator and its Builder: a small expression
// evaluator. It reads string, number and boolean literals, $ context variables, calls of the
// functions registered through withInstanceFunctions (public methods marked @NewFunctionAPI, found
// by name, case-insensitively, and number of arguments), +, ==, !=, <, <=, >, >=, &&, || and !,
// and parentheses. Anything else throws ArcadeException; an exception thrown by a registered
// function reaches the caller as it was thrown.
package com.esri.arcgis.arcade

import java.lang.reflect.{InvocationTargetException, Method}

import com.esri.arcgis.arcade.fn.FunctionAnnotations.NewFunctionAPI
import com.esri.arcgis.arcade.portal.PortalManager
import com.esri.arcgis.arcade.types.ArcadeType
import com.esri.core.geometry.{Geometry, OperatorExportToJson, SpatialReference}

class ArcadeEvaluator private (script: String,
                               functionHosts: Seq[AnyRef],
                               context: Map[String, AnyRef],
                               spatialReference: Option[SpatialReference],
                               portalManager: Option[PortalManager]) {

  import ArcadeEvaluator._

  /** The expression's value: a String, java.lang.Double, java.lang.Boolean, a function's own result, or null. */
  def evaluate(): Any = eval(Parser.parse(script))

  /** The expression's value as the given type; as text when a String is asked for. */
  def evaluate[T](resultType: Class[T]): T = {
    val v = evaluate()
    if (resultType == classOf[String]) (if (v == null) null else text(v)).asInstanceOf[T]
    else if (v == null || resultType.isInstance(v)) v.asInstanceOf[T]
    else throw new ArcadeException(s"The expression's value is not a ${resultType.getSimpleName}")
  }

  private def text(v: Any): String = v match {
    case null => ""
    case d: java.lang.Double if !d.isInfinite && !d.isNaN && d == Math.rint(d) && Math.abs(d) < 1e15 => d.longValue.toString
    case g: Geometry => OperatorExportToJson.local().execute(spatialReference.orNull, g)
    case other => other.toString
  }

  private def number(v: Any): Option[Double] = v match {
    case d: java.lang.Number => Some(d.doubleValue())
    case _ => None
  }

  private def bool(v: Any, op: String): Boolean = v match {
    case b: java.lang.Boolean => b.booleanValue()
    case other => throw new ArcadeException(s"$op needs true or false, not $other")
  }

  private lazy val functions: Seq[(AnyRef, Method)] =
    functionHosts.reverse.flatMap(host => host.getClass.getMethods.toSeq
      .filter(_.isAnnotationPresent(classOf[NewFunctionAPI])).map(m => (host, m)))

  private def call(name: String, args: Seq[Any]): AnyRef = {
    val (host, method) = functions.find { case (_, m) => m.getName.equalsIgnoreCase(name) && m.getParameterCount == args.size }
      .getOrElse(throw new ArcadeException(s"Unknown function $name with ${args.size} argument(s)"))
    val params = method.getParameterTypes.zip(args).map {
      case (t, a) if t == classOf[String] => if (a == null) null else text(a)
      case (_, a) => a.asInstanceOf[AnyRef]
    }
    val result = try method.invoke(host, params: _*) catch {
      case e: InvocationTargetException => throw e.getCause
    }
    ArcadeType.normalize(result)
  }

  private def eval(e: Expr): Any = e match {
    case Literal(v) => v
    case Variable(name) =>
      context.find(_._1.equalsIgnoreCase(name)).map(_._2)
        .getOrElse(throw new ArcadeException(s"Identifier not recognized: $name"))
    case Call(name, args) => call(name, args.map(eval))
    case Not(x) => java.lang.Boolean.valueOf(!bool(eval(x), "!"))
    case Binary("&&", l, r) => java.lang.Boolean.valueOf(bool(eval(l), "&&") && bool(eval(r), "&&"))
    case Binary("||", l, r) => java.lang.Boolean.valueOf(bool(eval(l), "||") || bool(eval(r), "||"))
    case Binary(op, l, r) =>
      val (a, b) = (eval(l), eval(r))
      op match {
        case "+" => (number(a), number(b)) match {
          case (Some(x), Some(y)) => java.lang.Double.valueOf(x + y)
          case _ if a.isInstanceOf[String] || b.isInstanceOf[String] => text(a) + text(b)
          case _ => throw new ArcadeException(s"Cannot add $a and $b")
        }
        case "==" => java.lang.Boolean.valueOf(same(a, b))
        case "!=" => java.lang.Boolean.valueOf(!same(a, b))
        case _ =>
          val c = (number(a), number(b), a, b) match {
            case (Some(x), Some(y), _, _) => java.lang.Double.compare(x, y)
            case (_, _, x: String, y: String) => x.compareTo(y)
            case _ => throw new ArcadeException(s"Cannot compare $a and $b")
          }
          java.lang.Boolean.valueOf(op match {
            case "<" => c < 0
            case "<=" => c <= 0
            case ">" => c > 0
            case ">=" => c >= 0
          })
      }
  }

  private def same(a: Any, b: Any): Boolean = (number(a), number(b)) match {
    case (Some(x), Some(y)) => x == y
    case _ => a == b
  }
}

object ArcadeEvaluator {

  def newBuilder(): Builder = new Builder

  class Builder private[ArcadeEvaluator] () {
    private var script: String = ""
    private var functionHosts = Vector.empty[AnyRef]
    private var context = Map.empty[String, AnyRef]
    private var spatialReference: Option[SpatialReference] = None
    private var portalManager: Option[PortalManager] = None

    def setScriptSource(source: String): Builder = { script = source; this }

    def withInstanceFunctions(host: AnyRef): Builder = { functionHosts :+= host; this }

    def setContextVariable(name: String, value: AnyRef): Builder = { context += name -> value; this }

    def setSpatialReference(sr: SpatialReference): Builder = { spatialReference = Option(sr); this }

    def setPortalManager(manager: PortalManager): Builder = { portalManager = Option(manager); this }

    def build(): ArcadeEvaluator = new ArcadeEvaluator(script, functionHosts, context, spatialReference, portalManager)
  }

  private[arcade] sealed trait Expr
  private[arcade] case class Literal(value: AnyRef) extends Expr
  private[arcade] case class Variable(name: String) extends Expr
  private[arcade] case class Call(name: String, args: Seq[Expr]) extends Expr
  private[arcade] case class Not(expr: Expr) extends Expr
  private[arcade] case class Binary(op: String, left: Expr, right: Expr) extends Expr

  /** Recursive-descent reader of the expression forms listed at the top of this file. */
  private[arcade] object Parser {
    private sealed trait Token
    private case class Str(s: String) extends Token
    private case class Num(d: Double) extends Token
    private case class Ident(s: String) extends Token
    private case class Var(s: String) extends Token
    private case class Sym(s: String) extends Token

    /**
     * Arcade itself also has -, *, / and statements such as var and return. With no such symbols
     * here, an expression using them fails in this stub with an unexpected-character or
     * expected-parenthesis error.
     */
    private val symbols = Seq("&&", "||", "==", "!=", "<=", ">=", "<", ">", "+", "!", "(", ")", ",")

    private def fail(msg: String) = throw new ArcadeException(msg)

    private def tokens(src: String): Vector[Token] = {
      var i = 0
      val out = Vector.newBuilder[Token]
      def identEnd(from: Int): Int = {
        var j = from
        while (j < src.length && (src(j).isLetterOrDigit || src(j) == '_')) j += 1
        j
      }
      while (i < src.length) {
        val c = src(i)
        if (c.isWhitespace) i += 1
        else if (c == '"' || c == '\'') {
          val sb = new StringBuilder
          i += 1
          while (i < src.length && src(i) != c) {
            if (src(i) == '\\' && i + 1 < src.length) {
              i += 1
              sb.append(src(i) match { case 'n' => '\n'; case 't' => '\t'; case 'r' => '\r'; case o => o })
            } else sb.append(src(i))
            i += 1
          }
          if (i >= src.length) fail("Unterminated text literal")
          i += 1
          out += Str(sb.toString)
        } else if (c.isDigit || (c == '.' && i + 1 < src.length && src(i + 1).isDigit)) {
          val m = "^\\d*\\.?\\d+(?:[eE][+-]?\\d+)?|^\\d+\\.?".r.findFirstIn(src.substring(i)).get
          out += Num(m.toDouble)
          i += m.length
        } else if (c == '$') {
          val end = identEnd(i + 1)
          if (end == i + 1) fail("Expected a name after $")
          out += Var(src.substring(i, end))
          i = end
        } else if (c.isLetter || c == '_') {
          val end = identEnd(i)
          out += Ident(src.substring(i, end))
          i = end
        } else symbols.find(s => src.startsWith(s, i)) match {
          case Some(s) => out += Sym(s); i += s.length
          case None => fail(s"Unexpected character '$c'")
        }
      }
      out.result()
    }

    def parse(src: String): Expr = {
      if (src == null) fail("No expression")
      val ts = tokens(src)
      if (ts.isEmpty) fail("Empty expression")
      var pos = 0
      def peek: Option[Token] = ts.lift(pos)
      def next(): Token = { val t = ts.lift(pos).getOrElse(fail("Unexpected end of expression")); pos += 1; t }
      def accept(s: String): Boolean = if (peek.contains(Sym(s))) { pos += 1; true } else false
      def expect(s: String): Unit = if (!accept(s)) fail(s"Expected '$s'")

      def binaryLevel(ops: Seq[String], sub: () => Expr): Expr = {
        var left = sub()
        var op = ops.find(accept)
        while (op.isDefined) {
          left = Binary(op.get, left, sub())
          op = ops.find(accept)
        }
        left
      }
      def orExpr(): Expr = binaryLevel(Seq("||"), () => andExpr())
      def andExpr(): Expr = binaryLevel(Seq("&&"), () => eqExpr())
      def eqExpr(): Expr = binaryLevel(Seq("==", "!="), () => relExpr())
      def relExpr(): Expr = binaryLevel(Seq("<=", ">=", "<", ">"), () => addExpr())
      def addExpr(): Expr = binaryLevel(Seq("+"), () => unary())
      def unary(): Expr = if (accept("!")) Not(unary()) else primary()
      def primary(): Expr = next() match {
        case Str(s) => Literal(s)
        case Num(d) => Literal(java.lang.Double.valueOf(d))
        case Var(v) => Variable(v)
        case Ident(id) if id.equalsIgnoreCase("true") => Literal(java.lang.Boolean.TRUE)
        case Ident(id) if id.equalsIgnoreCase("false") => Literal(java.lang.Boolean.FALSE)
        case Ident(id) =>
          expect("(")
          val args = if (accept(")")) Seq() else {
            val as = Vector.newBuilder[Expr]
            as += orExpr()
            while (accept(",")) as += orExpr()
            expect(")")
            as.result()
          }
          Call(id, args)
        case Sym("(") =>
          val e = orExpr()
          expect(")")
          e
        case t => fail(s"Unexpected $t")
      }

      val e = orExpr()
      if (pos != ts.length) fail(s"Unexpected ${ts(pos)}")
      e
    }
  }
}
