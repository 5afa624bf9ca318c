/*
 * Builds the whole screen in code and keeps it in step with MainViewModel. onCreate creates the
 * views, wires edits and clicks to the model, and collects model.state into show for as long as
 * the activity lives. show sets view contents, visibility and the camera from one state. onResume
 * and the permission result call show again with the current state, and onPause releases the
 * camera, so the camera follows both the screen and the lifecycle. Camera frames go through
 * TextRecognizer, and each run of digits that fits an Int reaches the model as a number. The
 * ViewModelStore is passed on across configuration changes so the model outlives rotation.
 */
package com.fensafen.dicereader

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.fensafen.dicereader.MainViewModel.Screen
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * Must be assigned before ViewModelProvider(this, …) runs in onCreate.
     */
    override lateinit var viewModelStore: ViewModelStore
    private lateinit var model: MainViewModel
    private val scope = MainScope()
    /**
     * Lets show open the camera only between onResume and onPause.
     */
    private var resumed = false
    /**
     * Makes the permission dialog appear at most once per activity instance; after a denial, show
     * leaves the camera closed without asking again.
     */
    private var cameraAsked = false
    /**
     * Internal so that MainActivityTest can drive preview frames through it.
     */
    internal var camera: Camera? = null
    private val number = Regex("\\d+")

    private lateinit var codeField: EditText
    private lateinit var connect: Button
    private lateinit var message: TextView
    private lateinit var pairing: View
    private lateinit var waiting: View
    private lateinit var rollLabel: TextView
    private lateinit var diceFields: LinearLayout
    /**
     * The list object last built into fields; fields are rebuilt only when the state carries a
     * different object.
     */
    private var shownDice: List<DiceRelayClient.DieRequest>? = null
    private lateinit var status: TextView
    private lateinit var submit: Button
    private lateinit var preview: SurfaceView
    private lateinit var rolling: View
    private lateinit var disconnect: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the store kept by onRetainNonConfigurationInstance; on a first launch there is
        // none, so a new one is made.
        viewModelStore = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MainViewModel::class.java]

        codeField = field("6-digit code", model::onCodeChanged)
        connect = button("Connect", model::onConnect)
        message = TextView(this)
        pairing = column(text(getString(R.string.app_name)), codeField, connect, message)
        waiting = text("Paired. Waiting for a roll…")
        rollLabel = text("")
        diceFields = column()
        status = text("")
        submit = button("Submit", model::onSubmit)
        preview = SurfaceView(this)
        // The 480 height is in pixels.
        preview.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 480)
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            // Attaches the preview once the surface exists, in case the camera opened before it
            // did.
            override fun surfaceCreated(holder: SurfaceHolder) { camera?.setPreviewDisplay(holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        rolling = column(rollLabel, diceFields, status, submit, preview)
        disconnect = button("Disconnect", model::onDisconnect)
        setContentView(column(pairing, waiting, rolling, disconnect))

        // Runs on the main thread until scope.cancel in onDestroy.
        scope.launch { model.state.collect(::show) }
    }

    private fun show(s: MainViewModel.UiState) {
        pairing.showIf(s.screen == Screen.PAIRING)
        waiting.showIf(s.screen == Screen.WAITING)
        rolling.showIf(s.screen == Screen.ROLLING)
        disconnect.showIf(s.screen != Screen.PAIRING)
        codeField.sync(s.code)
        connect.isEnabled = !s.isConnecting
        // Error and disconnect reason go on separate lines; when both are null the text is empty.
        message.text = listOfNotNull(s.errorMessage, s.disconnectReason).joinToString("\n")
        rollLabel.text = s.rollLabel
        // A reference check, not equality: an equal but new list still rebuilds the fields.
        if (s.dice !== shownDice) {
            shownDice = s.dice
            diceFields.removeAllViews()
            // Each field's hint is d plus the sides, e.g. d20, and its edits go to the model with
            // the die's index.
            s.dice.forEachIndexed { i, die -> diceFields.addView(field("d${die.sides}") { model.onDieValueChanged(i, it) }) }
        }
        // Values are written into the fields by position.
        s.values.forEachIndexed { i, value -> (diceFields.getChildAt(i) as EditText).sync(value) }
        status.text = s.detectionStatus
        submit.isEnabled = model.allValuesValid()
        // Leaving ROLLING or pausing releases the camera on the next show.
        if (s.screen == Screen.ROLLING && resumed) openCamera() else closeCamera()
    }

    private fun openCamera() {
        // Makes repeated show calls harmless while the camera is open.
        if (camera != null) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked in onRequestPermissionsResult.
            if (!cameraAsked) requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
            cameraAsked = true
            return
        }
        // Camera.open() returns null when there is no back-facing camera, and then camera stays
        // null.
        camera = Camera.open()?.apply {
            setPreviewDisplay(preview.holder)
            setPreviewCallback { frame, _ ->
                val text = TextRecognizer.recognize(frame)
                // A frame reading "5 12" gives [5, 12]; digit runs too long for an Int are
                // dropped.
                model.onDetectedNumbers(number.findAll(text).mapNotNull { it.value.toIntOrNull() }.toList())
            }
            startPreview()
        }
    }

    private fun closeCamera() {
        camera?.release()
        // Cleared so that openCamera can open a camera again.
        camera = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Re-runs show, which opens the camera if the permission was granted; otherwise
        // cameraAsked keeps it from asking again.
        show(model.state.value)
    }

    override fun onResume() {
        super.onResume()
        // Set before show so that a ROLLING state opens the camera at once.
        resumed = true
        show(model.state.value)
    }

    override fun onPause() {
        // Cleared first so that a state arriving later cannot reopen the camera.
        resumed = false
        closeCamera()
        super.onPause()
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    override fun onDestroy() {
        scope.cancel()
        // The model is cleared only when the activity really finishes, not on rotation.
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun field(hint: String, onEdit: (String) -> Unit) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Fires for programmatic setText as well as for typing.
            override fun afterTextChanged(s: Editable) = onEdit(s.toString())
        })
    }

    private fun EditText.sync(value: String) {
        // Skipping equal text keeps setText from firing onEdit back into the model in a loop; the
        // cursor moves to the end.
        if (text.toString() != value) {
            setText(value)
            setSelection(value.length)
        }
    }

    private fun View.showIf(shown: Boolean) {
        visibility = if (shown) View.VISIBLE else View.GONE
    }
}
