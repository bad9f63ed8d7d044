package com.cydavo.car.helper

import android.content.Context
import android.widget.Toast

fun showMessege(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
