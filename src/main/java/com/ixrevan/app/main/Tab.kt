package com.ixrevan.app.main

import androidx.compose.ui.graphics.vector.ImageVector

/** A bottom-bar tab. */
internal data class Tab(val label: String, val icon: ImageVector)
