/*
 * The settings screen has two controls. One is a switch that stores the hide-icon choice in
 * UiStore and enables or disables the launcher alias. The other is a button that opens the age key
 * helper dialog, whose derive button is handled by AgeKeyHelperClickListener. It extends
 * AppCompatActivity directly, without BaseActivity's scope or events.
 */
package com.github.kr328.clash

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.design.databinding.DialogAgeKeyHelperBinding
import com.github.kr328.clash.store.UiStore
import com.rancho.pro.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val uiStore = UiStore(this)

        // Hiding the icon disables the launcher entry, the alias of RanchoLoginActivity.
        findViewById<CompoundButton>(R.id.hide_app_icon).apply {
            // The stored value is set before the listener is attached, so restoring it doesn't
            // trigger a component change.
            isChecked = uiStore.hideAppIcon
            setOnCheckedChangeListener { _, hide ->
                uiStore.hideAppIcon = hide
                // DONT_KILL_APP keeps the process alive while the component state changes. Showing
                // the icon again returns the alias to its manifest default rather than forcing it
                // enabled.
                packageManager.setComponentEnabledSetting(
                    ComponentName(this@SettingsActivity, "com.github.kr328.clash.LauncherAlias"),
                    if (hide) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }

        // A new binding and dialog are built on each tap, so the fields start empty every time.
        findViewById<View>(R.id.age_key_helper).setOnClickListener {
            val binding = DialogAgeKeyHelperBinding.inflate(layoutInflater)

            binding.deriveView.setOnClickListener(AgeKeyHelperClickListener(binding))
            AlertDialog.Builder(this).setTitle(R.string.age_key_helper).setView(binding.root).show()
        }
    }
}
