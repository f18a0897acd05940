/*
 * Orders ApplicationData by application_id through compareValues, which puts null ids before
 * non-null ones.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ApplicationData

class ApplicationIdComparator : Comparator<ApplicationData> {
    override fun compare(s1: ApplicationData, s2: ApplicationData): Int {
        return compareValues(
            s1.application_id,
            s2.application_id
        )
    }
}
