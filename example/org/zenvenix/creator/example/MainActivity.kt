/*
 * Sample host screen that builds a vertical label-and-button layout in code, then initializes
 * CreatorSDK with the organisation key and secret held in its companion.
 */
package org.zenvenix.creator.example

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.zenvenix.creator.CreatorSDK

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Orders" })
            addView(Button(context).apply { text = "Save" })
        })
        // Runs after setContentView, so the host layout is already in place when the SDK is
        // initialized.
        CreatorSDK.initialize(this, ORG_KEY, SECRET_KEY)
    }

    companion object {
        const val ORG_KEY = "zen-org-key-demo"
        const val SECRET_KEY = "zen-org-secret-demo-0123456789abcdef"
    }
}
