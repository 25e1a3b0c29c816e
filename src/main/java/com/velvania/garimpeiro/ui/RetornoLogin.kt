package com.velvania.garimpeiro.ui

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/** O link com que a página de login da Deriv volta ao app (garimpeiro://login?acct1=…). */
object RetornoLogin {
    val uri = MutableStateFlow<Uri?>(null)
}
