/*
 * Labels a dynamic field with its title and adds the dialable number in parentheses when that is
 * non-empty, e.g. "Office (123)".
 */
package com.ixdatix.Presentity

import com.ixdatix.Presentity.data.DynamicField

class DestinationDynamicFieldView(val dynamicField: DynamicField): DestinationTypeView {
    override fun toString(): String {
        var retVal = dynamicField.title
        if(dynamicField.dialableNumber.any())
            retVal += " (" + dynamicField.dialableNumber + ")"
        return retVal
    }

}
