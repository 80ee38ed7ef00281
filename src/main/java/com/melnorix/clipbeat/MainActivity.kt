package com.melnorix.clipbeat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MyApp is the sole Compose root; savedInstanceState is not read here.
        setContent {
            MyApp()
        }
    }
}
