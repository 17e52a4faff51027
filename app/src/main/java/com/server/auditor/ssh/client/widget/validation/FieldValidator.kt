package com.server.auditor.ssh.client.widget.validation

import com.rengwuxian.materialedittext.MaterialEditText

/** Checks a field's text; a failed check puts the error on the field. */
class FieldValidator(private val field: MaterialEditText) {

    fun validate(errorRes: Int, predicate: (CharSequence?) -> Boolean): Boolean {
        if (predicate(field.text)) {
            field.error = null
            return true
        }
        field.error = field.context.getString(errorRes)
        return false
    }
}
