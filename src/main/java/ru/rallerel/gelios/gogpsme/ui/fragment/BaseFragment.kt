/*
 * Generic base fragment that holds a presenter of type P and talks to a host activity that must
 * implement ProgressDialogListener. The listener is set in onAttach and cleared in onDetach, so
 * the progress helpers do nothing while the fragment is detached. Subclasses assign the presenter,
 * which is stopped when the view is destroyed. Errors become long toasts.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import ru.rallerel.gelios.gogpsme.GeliosException
import ru.rallerel.gelios.gogpsme.R
import ru.rallerel.gelios.gogpsme.mvp.presenter.Presenter
import ru.rallerel.gelios.utils.Utils

open class BaseFragment<P : Presenter> : Fragment(){
    protected var listener: ProgressDialogListener? = null
    protected var presenter: P? = null
    var titleResourceId: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host without the interface fails at attach time with a message that names the
            // context.
            listener = context as ProgressDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement ProgressDialogListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is stopped when the view goes, not when the fragment is destroyed, and a
        // null presenter is skipped.
        presenter?.onStop()
    }

    protected fun showMessage(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    protected fun showProgressDialog() {
        listener?.showProgressDialog()
    }

    protected fun hideProgressDialog() {
        listener?.hideProgressDialog()
    }

    fun showError(e: Throwable) {
        // Only a GeliosException carries a code, so only it reaches the overridable overload.
        // Other errors show just their message, which may be null.
        if (e is GeliosException) {
            showError(e.errorCode, e.message)
        } else {
            showError(e.message)
        }
    }

    fun showError(error: String?) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    open fun showError(errorCode: Int, error: String?) {
        val context = context
        // The context is null while detached, and then nothing is shown.
        if (context != null) {
            showError(Utils.errorMessage(context, errorCode, error))
        }
    }

    fun showCommandInQuery() {
        val inflater = LayoutInflater.from(context)
        val v: View = inflater.inflate(R.layout.command_in_query, null, false)
        val toast = Toast(context)
        toast.view = v
        // The toast is placed at the top centre, 40 px down.
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 40)
        toast.show()
    }

    interface ProgressDialogListener {
        fun showProgressDialog()
        fun hideProgressDialog()
    }
}
