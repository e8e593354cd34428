/*
 * Base activity that applies the blue or pink app theme in onCreate, depending on the blueTheme
 * flag in MainPrefs.
 */
package ru.rallerel.gelios.gogpsme.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.rallerel.gelios.gogpsme.MainPrefs
import ru.rallerel.gelios.gogpsme.R

@SuppressLint("Registered")
open class BaseThemeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set after super.onCreate, so subclasses must set their content view after
        // calling this method.
        if (MainPrefs.blueTheme) {
            setTheme(R.style.AppTheme_Blue)
        } else {
            setTheme(R.style.AppTheme_Pink)
        }
    }
}
