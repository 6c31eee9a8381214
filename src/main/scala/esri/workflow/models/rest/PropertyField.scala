package esri.workflow.models.rest

//------------------------------------------------------------------------------
//
//  Supporting classes
//
//------------------------------------------------------------------------------

case class PropertyField(propertyName: String,
                         dataType: DataType,
                         value: Option[String])
