/*
 * The main screen. The private constants are its request codes and attachment limits. The class
 * shows the open chat's rows and the parts that act on them (pinch zoom, the fold of the header);
 * visible and listChanged tell the background parts whether the screen is in front and let them
 * say that the chat list changed.
 */
package com.brarerio.claudereader

import android.animation.Animator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private const val MIC_REQUEST = 7
private const val PICK_REQUEST = 8
private const val FILE_REQUEST = 9
private const val PHOTO_REQUEST = 10
private const val MAX_PICTURES = 4
private const val MAX_FILES = 4
private const val MAX_FILE_BYTES = 12_000_000

class MainActivity : Activity() {
    companion object {
        /** Whether the main screen is in front. */
        @Volatile var visible = false
        @Volatile private var current: MainActivity? = null
        private val main = Handler(Looper.getMainLooper())

        /** The chat list changed somewhere else: reload it on the screen, if one is open. */
        fun listChanged() { main.post { current?.loadSessions() } }
    }

    lateinit var prefs: Prefs
    lateinit var chat: ListView
    lateinit var adapter: ChatAdapter
    var pinching = false
    var foldWatch: ViewTreeObserver.OnGlobalLayoutListener? = null
    var foldAnim: Animator? = null
    private lateinit var pinch: ScaleGestureDetector
    private lateinit var root: LinearLayout
    private var sessions: List<SessionInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        Pal.load(this)
        root = layoutInflater.inflate(R.layout.activity_main, null) as LinearLayout
        setContentView(root)
        chat = find(R.id.chat)
        adapter = ChatAdapter()
        adapter.scale = prefs.textScale(prefs.view)
        chat.adapter = adapter
        chat.emptyView = find(R.id.chatEmpty)
        pinch = ScaleGestureDetector(this, PinchGestureListener(this))
        current = this
    }

    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!

    override fun onResume() { super.onResume(); visible = true; loadSessions() }
    override fun onPause() { visible = false; super.onPause() }
    override fun onDestroy() { if (current === this) current = null; super.onDestroy() }

    // A pinch over the chat zooms its text and keeps the touches from the list.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pinch.onTouchEvent(ev)
        val end = ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
        if (pinching) { if (end) pinching = false; return true }
        return super.dispatchTouchEvent(ev)
    }

    /** Reloads the chat list and the open chat. */
    fun loadSessions() {}

    /** A new chat the PC made: open it with its first message. */
    fun applyChatUpdate(sessionId: String, title: String, folders: List<String>, sessions: List<SessionInfo>,
                        item: ChatItem, folder: String, model: String, cwd: String, prompt: String, text: String) {
        this.sessions = sessions
        prefs.lastNewFolder = folder
        prefs.session = sessionId; prefs.sessionTitle = title
        adapter.items = listOf(item); adapter.notifyDataSetChanged()
    }

    /** Sends a crew command to the PC. */
    fun crewCommand(msg: JSONObject) {}

    /** Opens the chat of a search hit. */
    fun openSearchHit(h: JSONObject) { prefs.session = h.optString("session"); loadSessions() }

    /** Starts a new chat in the folder the picker names. */
    fun confirmFolderPick(folderInput: EditText, folders: List<String>, spinner: Spinner, nameInput: EditText,
                          pathInput: EditText, a: MainActivity, parentPath: String, choice: Ref.ObjectRef<String?>,
                          typedName: String) {}

    /** Switches to a crew. */
    fun openCrew(id: String) { prefs.selectedCrew = id; loadSessions() }

    /** The open chat's rows, drawn at [scale]. */
    inner class ChatAdapter : BaseAdapter() {
        var scale = 1f
        var items: List<ChatItem> = emptyList()
        override fun getCount() = items.size
        override fun getItem(i: Int) = items[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, old: View?, parent: ViewGroup): View = TextView(this@MainActivity).apply {
            val it = items[i]
            text = Markdown.render(it.md.ifEmpty { it.text }, resources.displayMetrics.density)
            textSize = 16f * scale
        }
    }

    /** The picture of the screen before a fold, cut in strips that each move with the row below. */
    class FoldShot(val bmp: Bitmap, private val parts: List<Part>) : Drawable() {
        /** Rows start..end of the picture; dy is how far the row below moves, above* the row above. */
        class Part(val start: Int, val end: Int, val dy: Float, val aboveBottom: Int?, val aboveDy: Float?)
        private var fraction = 1f

        fun at(f: Float) { fraction = f; invalidateSelf() }

        override fun draw(c: Canvas) {
            val w = bmp.width
            for (p in parts) {
                // At fraction 1 each strip is where it was; at 0 it has moved as the row below it.
                val off = (-p.dy * (1 - fraction)).toInt()
                val top = maxOf(p.start + off, p.aboveBottom?.let { it - ((p.aboveDy ?: 0f) * (1 - fraction)).toInt() } ?: 0)
                c.save()
                c.clipRect(0, top, w, p.end + off)
                c.drawBitmap(bmp, Rect(0, p.start, w, p.end), Rect(0, p.start + off, w, p.end + off), null)
                c.restore()
            }
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Deprecated("Drawable API") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
