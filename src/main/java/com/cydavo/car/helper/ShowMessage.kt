/*
 * Shows a message as a short toast in the given context.
 */
package com.cydavo.car.helper

import android.content.Context
import android.widget.Toast

fun showMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
