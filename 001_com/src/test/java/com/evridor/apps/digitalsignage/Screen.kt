/*
 * Reads the visible text of the activity's window and of its latest showing dialog by walking each
 * Compose root's semantics tree, and clicks elements through their OnClick action. Each read first
 * idles the main looper for 100 ms, so pending recompositions land before the tree is walked.
 * texts, shows and click all build on nodes, while views walks plain Android views for content
 * such as the web view.
 */
package com.evridor.apps.digitalsignage

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What a person sees on the activity's window and its latest dialog, read from Compose's semantics. */
object Screen {
    /**
     * The dialog counts only while it is showing, so a dismissed dialog's text drops out.
     */
    private fun roots(activity: Activity): List<View> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /**
     * Compose roots can sit anywhere under a decor view, so every child is searched, depth first.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Parent before children, so texts come back in tree order, and click picks the first
        // match in that order.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return roots(activity).flatMap { composeRoots(it) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * A node can hold several text parts; all of them are taken, in order.
     */
    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun shows(activity: Activity, text: String): Boolean = texts(activity).any { it.contains(text) }

    /** Clicks the clickable element that holds the text, once it shows (within 5 s). */
    fun click(activity: Activity, text: String) {
        var node: SemanticsNode? = null
        Device.runUntil(5) {
            // The match is kept outside the lambda, so the node found on the last poll is the one
            // clicked.
            node = nodes(activity).firstOrNull { node ->
                node.config.getOrNull(SemanticsActions.OnClick) != null &&
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) }
            }
            node != null
        }
        node ?: throw AssertionError("No \"$text\" to click in ${texts(activity)}")
        // The action is invoked directly, with no touch event, then the looper is idled so the
        // click's effects appear.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** The views in the activity's window, such as the web view. */
    fun views(activity: Activity): List<View> {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        fun walk(view: View): List<View> =
            listOf(view) + (if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList())
        return walk(activity.window.decorView)
    }
}
