/*
 * Holds one immutable value that groups property definitions into eight sequences: unique-ID
 * options to add or delete, and standard or external properties to add, delete or update.
 */
package esri.workflow.da

import esri.workflow.models.da.DataStoreExtendedPropertyDefinition

/**
 * Every field defaults to an empty Seq, so TableUpdates() carries no changes and callers name only
 * the lists they fill; the unique-ID options have no update list.
 */
case class TableUpdates(uniqueIdAddOptions: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        uniqueIdDeleteOptions: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        standardPropsToAdd: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        standardPropsToDelete: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        standardPropsToUpdate: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        externalPropsToAdd: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        externalPropsToDelete: Seq[DataStoreExtendedPropertyDefinition] = Seq(),
                        externalPropsToUpdate: Seq[DataStoreExtendedPropertyDefinition] = Seq())
