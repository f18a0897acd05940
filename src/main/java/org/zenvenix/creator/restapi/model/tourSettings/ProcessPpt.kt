/*
 * Declares an empty class with no fields, constructor parameters or behavior.
 */
package org.zenvenix.creator.restapi.model.tourSettings

class ProcessPpt
