/*
 * The main screen. The private constants are its request codes and attachment limits. The class
 * loads the chat list (Relay.sessions, the Cache when offline) and the open chat's history, shows
 * it as ChatItems in the chat list (their plain text, with pictures, files, statuses, thumbs-ups,
 * pins and the question and plan cards), and does the screen's jobs: the session drawer, the view tabs,
 * replies by text, pictures, files and voice, the missed box, the reader controls, the status
 * line, new chats, search, collab modes and planning, pins, and the work orders banner. Every
 * relay call runs on a background thread and comes back through runOnUiThread. visible and
 * listChanged tell the background parts whether the screen is in front and let them say that the
 * chat list changed.
 */
package com.brarerio.claudereader

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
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
    private lateinit var reply: EditText
    private lateinit var pins: PinStore
    private lateinit var modeLine: TextView
    private var sessions: List<SessionInfo> = emptyList()
    private var replies: Map<String, Reply> = emptyMap()
    private val pictures = ArrayList<ByteArray>()
    private val files = ArrayList<Pair<String, ByteArray>>()
    private var photo: Uri? = null
    private var mode = ""
    /** The dark setting the screen was made with. */
    private var dark = false
    private var jumpTo: JSONObject? = null
    private var ear: Ear? = null
    private var orders: List<JSONObject> = emptyList()
    private var banner: View? = null
    private var missed: List<ChatItem> = emptyList()
    private val thumbs = LruCache<String, Bitmap>(40)
    private val tick = Runnable { loadSessions() }
    private val showStatus: () -> Unit = {
        find<TextView>(R.id.status).text = (listOf(Connection.meaning(), Handover.words()) + Relay.syncWords)
            .joinToString(" · ")
    }

    /** Resources follow the app's own dark setting, as in the settings screen. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Pal.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        pins = PinStore(this)
        Pal.load(this)
        dark = Pal.dark
        Handover.init(this)
        root = layoutInflater.inflate(R.layout.activity_main, null) as LinearLayout
        setContentView(root)
        chat = find(R.id.chat)
        adapter = ChatAdapter()
        adapter.scale = prefs.textScale(prefs.view)
        chat.addHeaderView(TextView(this).apply {
            text = "Earlier messages"; gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(10))
            setTextColor(Pal.accent); setOnClickListener { older { note, _ -> note?.let(::toast) } }
        })
        chat.adapter = adapter
        chat.emptyView = find(R.id.chatEmpty)
        pinch = ScaleGestureDetector(this, PinchGestureListener(this))
        reply = find(R.id.replyText)
        // Its text comes from the saved draft alone, not from the system's saved state.
        reply.isSaveEnabled = false
        modeLine = TextView(this).apply {
            setPadding(dp(12), dp(6), dp(12), dp(6)); setTextColor(Pal.planInk); setOnClickListener { modes() }
        }
        root.addView(modeLine, root.indexOfChild(find<View>(R.id.attachScroll)))
        click(R.id.session) { drawer(false) }
        click(R.id.refresh) { loadSessions(); loadPc() }
        click(R.id.sideMore) { moreViews() }
        click(R.id.sideMinimize) { fold(find<View>(R.id.status).visibility == View.VISIBLE) }
        click(R.id.catchUp) { hear(missed) }
        click(R.id.last3) { hear(missed.takeLast(3)) }
        click(R.id.skipMissed) { hear(emptyList()) }
        click(R.id.pause) {
            prefs.paused = !prefs.paused
            if (prefs.paused) prefs.pauseAt = System.currentTimeMillis()
            ReaderService.send(this, if (prefs.paused) "pause" else "resume"); showControls()
        }
        click(R.id.skip) { ReaderService.send(this, "skip") }
        click(R.id.mute) {
            prefs.muted = !prefs.muted; ReaderService.send(this, if (prefs.muted) "mute" else "unmute"); showControls()
        }
        click(R.id.attach) { attach() }
        click(R.id.mic) { mic() }
        click(R.id.send) { send() }
        find<View>(R.id.status).setOnClickListener { Handover.refresh(this) }
        find<View>(R.id.status).setOnLongClickListener { Handover.toggle(this); toast("Handing the turn over"); true }
        reply.setText(prefs.draft(prefs.view))
        reply.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                prefs.setDraft(prefs.view, s.toString()); Handover.typed(this@MainActivity, prefs.session, s.toString())
            }
        })
        Connection.listen(showStatus)
        Handover.listener = showStatus
        current = this
        // First start: nothing is set up, so the settings screen comes first.
        if (!prefs.configured) startActivity(Intent().setClassName(this, "com.brarerio.claudereader.SettingsActivity"))
        else ReaderService.send(this, "start")
        click(R.id.crewSelect) { crews() }
        handle(intent, savedInstanceState)
    }

    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!
    private fun click(id: Int, f: () -> Unit) = find<View>(id).setOnClickListener { f() }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun relay() = Relay(prefs.url, prefs.key)
    private fun cache() = Cache.shared(this, prefs.url)
    private fun bg(work: () -> Unit) = Thread(work).start()
    private fun idOf(item: ChatItem) = item.key.drop(1).toLongOrNull() ?: 0L
    private fun time(seconds: Long) = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date(seconds * 1000))

    override fun onResume() {
        super.onResume()
        // Dark mode turned in settings: the screen is made again in its colours.
        if (dark != prefs.dark) return recreate()
        visible = true
        Connection.watch(this); Handover.refresh(this)
        showStatus(); showControls(); showTabs(); loadSessions(); loadPc()
        PhoneBackup.check(this, prefs)
    }
    override fun onPause() { visible = false; main.removeCallbacks(tick); ear?.cancel(); super.onPause() }
    override fun onDestroy() {
        if (current === this) current = null
        Connection.unlisten(showStatus); ear?.destroy(); super.onDestroy()
    }

    // A pinch over the chat zooms its text and keeps the touches from the list.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pinch.onTouchEvent(ev)
        val end = ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL
        if (pinching) { if (end) pinching = false; return true }
        return super.dispatchTouchEvent(ev)
    }

    // ---- Chats and the open chat ----

    /** This view's chats of the selected crew. */
    private fun inThisView(s: SessionInfo) = modeFor(s.session, s.title) == prefs.view && CrewConfig.belongs(prefs, s.session)

    /** Reloads the chat list (from the relay, else the saved copy) and then the open chat. */
    fun loadSessions() {
        main.removeCallbacks(tick)
        bg {
            val list = try {
                relay().sessions({ cache().saveSessions(it) }, prefs.seenMap()).also { Connection.ok(null) }
            } catch (e: Exception) {
                if (e is RelayException) runOnUiThread { toast(problem(e)) }
                Connection.failed(); cache().offlineSessions(prefs.seenMap())
            }
            runOnUiThread {
                sessions = list
                // Stay on the open chat while it is in this view, else the view's last one, else its newest.
                val here = list.filter(::inThisView)
                val open = here.firstOrNull { it.session == prefs.session }
                    ?: here.firstOrNull { it.session == prefs.modeSession(prefs.view).first }
                    ?: here.sortedWith(LastDescendingComparator()).firstOrNull()
                if (open != null && open.session != prefs.session) openChat(open.session, open.title) else loadChat()
                showTabs()
                if (visible) main.postDelayed(tick, 20_000)
            }
        }
    }

    /** Opens a chat in the current view. */
    private fun openChat(session: String, title: String) {
        prefs.session = session; prefs.sessionTitle = title
        prefs.setModeSession(prefs.view, session, title)
        Handover.opened(this, session)
        reply.setText(Handover.newerDraft(session) ?: Handover.ownDraft(session) ?: "")
        loadChat()
    }

    /** The open chat's latest page (or the page up to a search hit), from the relay or the Cache. */
    private fun loadChat() {
        val session = prefs.session
        find<TextView>(R.id.session).text = if (session.isEmpty()) "No chat yet"
            else prefs.nameOf(session, prefs.orderChatName(session) ?: bareTitle(prefs.sessionTitle)).ifEmpty { "New chat" }
        showMode()
        if (session.isEmpty()) { show(History(emptyList(), emptyList()), false); return }
        val hit = jumpTo?.optLong("created")?.let { if (it > 0) it + 1 else 0L } ?: 0L
        bg {
            val h = try { relay().history(session, 0, 0, before = hit, limit = 60) }
                catch (e: Exception) { cache().page(session, 60, if (hit > 0) hit else Long.MAX_VALUE) }
            runOnUiThread { if (session == prefs.session) show(h, false) }
        }
    }

    /** Shows a history page, or puts an older one before the rows already there. */
    private fun show(h: History, older: Boolean) {
        val items = (h.messages.map(::ChatItem) + h.replies.map(::ChatItem))
            .filter { it.mine || inView(prefs.view, false, it.kind, it.title, it.session) }
            .filter { it.created >= prefs.clearedBefore(it.session) }
        replies = (if (older) replies else emptyMap()) + h.replies.associateBy { "r${it.id}" }
        adapter.set(((if (older) items + adapter.all else items)).distinctBy { it.key }.sortedBy { it.created })
        val session = prefs.session
        val last = h.messages.maxOfOrNull { it.id } ?: 0L
        if (!older && last > 0) {
            val seen = JSONObject(prefs.seen)
            if (seen.optLong(session) < last) { prefs.seen = seen.put(session, last).toString(); Handover.changed("seen") }
        }
        jumpTo?.let { hit ->
            val at = adapter.items.indexOfFirst { it.key == hit.optString("kind") + hit.optLong("id") }
            if (at >= 0) chat.setSelection(at + chat.headerViewsCount)
            jumpTo = null
        }
        showMissed(); showMode()
    }

    /** Loads the page before the oldest message shown. */
    private fun older(done: (String?, Boolean) -> Unit) {
        val first = adapter.all.firstOrNull { !it.mine } ?: return done("That's the start of this chat", true)
        val session = prefs.session
        bg {
            try {
                val h = relay().history(session, 0, 0, before = first.created, limit = 60, beforeId = idOf(first))
                runOnUiThread { if (session == prefs.session) show(h, true); done(null, !h.more) }
            } catch (e: Exception) { runOnUiThread { done(problem(e), false) } }
        }
    }

    // ---- The session drawer ----

    /** The chats of this view, pinned first, then those waiting on me, then the newest. */
    private fun drawer(archive: Boolean) {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val d = Drawer(this).setTitle(if (archive) "Archived chats" else tabName(prefs.view))
            .setView(SessionDrawerScroll(this).apply { addView(list) }).create()
        fun row(r: DrawerRow, onLong: (() -> Unit)? = null, onClick: () -> Unit) = list.addView(
            Page.row(this, r.title, r.subtitle, r.icon, Page.tick(this, r.current)) { d.dismiss(); onClick() }.apply {
                onLong?.let { f -> setOnLongClickListener { d.dismiss(); f(); true } }
            })
        if (!archive) {
            row(DrawerRow("new", "New chat", icon = R.drawable.ic_add)) { newChat() }
            row(DrawerRow("orders", "Work orders", icon = R.drawable.ic_checklist)) { openOrders() }
            row(DrawerRow("pins", "Pins in this chat", icon = R.drawable.ic_pin)) { pinSheet() }
            row(DrawerRow("archive", "Archived chats", icon = R.drawable.ic_archive)) { drawer(true) }
        }
        val here = sessions.filter { inThisView(it) && (it.session in prefs.archived) == archive }
        val asks = here.filter { it.askId > 0 && !Answered.done(it.session, it.askId) }.sortedWith(AskIdDescendingComparator())
        val rest = (here - asks.toSet()).sortedWith(UnreadFirstComparator().then(LastDescendingComparator()))
        for (s in (asks + rest).sortedWith(PinnedFirstComparator(prefs.pinned))) {
            val r = DrawerRow(s.session, prefs.nameOf(s.session, bareTitle(s.title)).ifEmpty { "New chat" },
                listOfNotNull(time(s.last), "${s.count} messages", s.modelWords().ifEmpty { null },
                    if (s.unread > 0) "${s.unread} new" else null, if (s in asks) "waiting for your answer" else null)
                    .joinToString(" · "),
                if (s.session in prefs.pinned) R.drawable.ic_pin else R.drawable.ic_chat,
                pinned = s.session in prefs.pinned, current = s.session == prefs.session, unread = s.unread)
            row(r, { chatMenu(s) }) { openChat(s.session, s.title) }
        }
        d.show()
    }

    /** Rename, pin, archive, clear for me (or show again) or delete a chat. */
    private fun chatMenu(s: SessionInfo) {
        val name = prefs.nameOf(s.session, bareTitle(s.title))
        val pinned = s.session in prefs.pinned
        val archived = s.session in prefs.archived
        val cleared = prefs.clearedBefore(s.session) > 0
        val sound = s.session in prefs.pinSound
        Sheets.menu(this, name, listOfNotNull(
            MenuEntry("Rename", R.drawable.ic_edit) { rename(s.session, name) },
            MenuEntry(if (pinned) "Unpin" else "Pin to the top", R.drawable.ic_pin) {
                prefs.pinned = if (pinned) prefs.pinned - s.session else prefs.pinned + s.session
            },
            if (!pinned) null else MenuEntry(if (sound) "No ding on new messages" else "Ding on new messages",
                if (sound) R.drawable.ic_muted else R.drawable.ic_volume) {
                prefs.pinSound = if (sound) prefs.pinSound - s.session else prefs.pinSound + s.session
            },
            MenuEntry(if (archived) "Take out of the archive" else "Archive", R.drawable.ic_archive) {
                prefs.archived = if (archived) prefs.archived - s.session else prefs.archived + s.session
            },
            MenuEntry(if (cleared) "Show the cleared messages" else "Clear for me", R.drawable.ic_sweep) {
                prefs.setClearedBefore(s.session, if (cleared) 0 else System.currentTimeMillis() / 1000); loadChat()
            },
            MenuEntry("Delete", R.drawable.ic_delete, danger = true) { delete(s.session, name) },
        ), "")
    }

    private fun rename(session: String, name: String) {
        val field = EditText(this).apply { setText(name) }
        Drawer(this).setTitle("Rename").setView(field).setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                prefs.rename(session, field.text.toString()); loadChat()
                // The names go to the relay as records where it has them, else as the whole blob.
                bg {
                    try {
                        val r = relay()
                        if (!r.setNameRecords(mapOf(session to prefs.nameOf(session, "").takeIf { prefs.renamed(session) }.orEmpty())))
                            r.setNames(E2E.encryptText(prefs.namesJson()))
                        prefs.namesSent = prefs.namesJson()
                    } catch (_: Exception) {}
                }
            }.show()
    }

    private fun delete(session: String, name: String) {
        Drawer(this).setTitle("Delete “$name”?").setMessage("The chat is deleted on the server and on this phone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                bg {
                    val err = try { relay().deleteSession(session, prefs.replyKey); cache().deleteSession(session); null }
                        catch (e: Exception) { problem(e) }
                    runOnUiThread {
                        if (err != null) toast(err) else if (session == prefs.session) prefs.session = ""
                        loadSessions()
                    }
                }
            }.show()
    }

    // ---- Views ----

    /** The fixed views, then each local AI, in the saved order. */
    private fun tabs(): List<String> {
        val all = MODES + CrewConfig.ais(prefs).map { "ai:" + it.first }
        return prefs.tabOrder.filter { it in all } + all.filter { it !in prefs.tabOrder }
    }

    private fun tabName(v: String) = when (v) {
        "claude" -> CrewConfig.name(prefs, "claude", "")
        "sol" -> CrewConfig.name(prefs, "sol", "")
        "group" -> "Group"
        else -> CrewConfig.aiName(prefs, v.removePrefix("ai:"))
    }

    /** The tabs, each with its unread count; those moved into "more…" wait behind sideMore. */
    private fun showTabs() {
        val unread = GroupingBySessions(sessions.filter { CrewConfig.belongs(prefs, it.session) })
            .fold(0) { n, s -> n + s.unread }
        val box = find<LinearLayout>(R.id.sideViews)
        box.removeAllViews()
        for (v in tabs().filter { it !in prefs.tabMore }) box.addView(TextView(this).apply {
            text = tabName(v) + (unread[v]?.takeIf { it > 0 }?.let { " ($it)" } ?: "")
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setTextColor(if (v == prefs.view) Pal.accent else Pal.ink)
            setOnClickListener { openView(v) }
            setOnLongClickListener { aiCard(v); true }
        })
        find<View>(R.id.sideMore).visibility = if (tabs().any { it in prefs.tabMore }) View.VISIBLE else View.GONE
    }

    private fun moreViews() = Sheets.menu(this, "More views",
        tabs().filter { it in prefs.tabMore }.map { v -> MenuEntry(tabName(v), R.drawable.ic_chat) { openView(v) } }, "")

    private fun openView(v: String) {
        prefs.view = v
        if (v in MODES) prefs.saveCrewView(v)
        adapter.scale = prefs.textScale(v)
        prefs.session = ""
        reply.setText(prefs.draft(v))
        showTabs(); loadSessions()
    }

    /** What the view's AIs are set to, with "Arrange tabs": tabs under its line go into "more…". */
    private fun aiCard(v: String) {
        val info = sessions.firstOrNull { it.session == prefs.session }
        val who = when {
            v == "group" -> ModeControls.group(CrewConfig.crew(prefs)).map {
                AiCard.Who(it.optString("name"), it.optString("ai").let { ai -> if (ai == "gpt") "sol" else ai }, null, it)
            }
            isAiMode(v) -> listOf(AiCard.Who(tabName(v), v.removePrefix("ai:"), info))
            else -> listOf(AiCard.Who(tabName(v), v, info))
        }
        AiCard.show(this, prefs, tabName(v), who) {
            Sheets.arrangeTabs(this, tabs().map { it to tabName(it) }, prefs.tabMore) { order, more ->
                prefs.tabOrder = order; prefs.tabMore = more; showTabs()
            }
        }
    }

    /** Switches to a crew and its last view. */
    fun openCrew(id: String) {
        prefs.selectedCrew = id
        openView(prefs.crewView())
    }

    // ---- Replies ----

    private fun send() {
        val typed = reply.text.toString().trim()
        if (typed.isEmpty() && pictures.isEmpty() && files.isEmpty()) return
        if (sendText(typed, pictures.toList(), files.toList())) {
            reply.setText(""); pictures.clear(); files.clear(); showAttachments()
        }
    }

    /** Sends a reply to the open chat: the collab mode or the chat's @-target goes first, and the
     *  route of the chat's last crew message goes with it. */
    private fun sendText(typed: String, jpegs: List<ByteArray> = emptyList(),
                         attached: List<Pair<String, ByteArray>> = emptyList()): Boolean {
        val session = prefs.session
        if (session.isEmpty()) { toast("Open a chat first"); return false }
        val to = if (session.startsWith("group-")) Handover.picked(this, prefs, session) else ""
        val head = if (mode.isNotEmpty()) "[Collab mode: $mode]" else if (to.isNotEmpty()) "[To: $to]" else null
        val text = listOfNotNull(head, typed).joinToString("\n")
        val route = adapter.all.lastOrNull { !it.mine && it.route.isNotEmpty() }?.route ?: ""
        mode = ""
        adapter.set(adapter.all + ChatItem("s" + System.nanoTime(), true, session, "", text, "", "", "", "",
            System.currentTimeMillis() / 1000, jpegs.size, attached.map { it.first }))
        bg {
            val err = try { relay().reply(session, CrewRoute.pack(text, route), prefs.replyKey, jpegs, attached); null }
                catch (e: Exception) { problem(e) }
            runOnUiThread { if (err != null) { toast(err); if (reply.text.isEmpty()) reply.setText(typed) }; loadChat() }
        }
        return true
    }

    private fun attach() = Sheets.menu(this, "Attach", listOf(
        MenuEntry("Take a photo", R.drawable.ic_camera) {
            photo = FileProvider.getUriForFile(this, "$packageName.files", File(File(cacheDir, "camera").apply { mkdirs() }, "photo.jpg"))
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PHOTO_REQUEST)
        },
        MenuEntry("Pictures", R.drawable.ic_image) { pick("image/*", PICK_REQUEST) },
        MenuEntry("Files", R.drawable.ic_file) { pick("*/*", FILE_REQUEST) },
    ), "Up to $MAX_PICTURES pictures and $MAX_FILES files of ${MAX_FILE_BYTES / 1_000_000} MB each.")

    private fun pick(type: String, code: Int) = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(type)
        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), code)

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (result != RESULT_OK) return
        val uris = if (code == PHOTO_REQUEST) listOfNotNull(photo)
            else data?.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
        for (u in uris) {
            val bytes = try { contentResolver.openInputStream(u)?.use { readCapped(it, MAX_FILE_BYTES + 1) } }
                catch (e: Exception) { null } ?: continue
            when {
                code == FILE_REQUEST && files.size >= MAX_FILES -> toast("At most $MAX_FILES files")
                code == FILE_REQUEST && bytes.size > MAX_FILE_BYTES -> toast("Files can be at most ${MAX_FILE_BYTES / 1_000_000} MB")
                code == FILE_REQUEST -> files += nameOf(u) to bytes
                pictures.size >= MAX_PICTURES -> toast("At most $MAX_PICTURES pictures")
                else -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { pictures += jpeg(it) }
            }
        }
        showAttachments()
    }

    private fun nameOf(u: Uri): String = contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: u.lastPathSegment ?: "file"

    /** A picture as a JPEG of at most 2048 pixels a side. */
    private fun jpeg(b: Bitmap): ByteArray {
        val k = minOf(1f, 2048f / maxOf(b.width, b.height))
        val out = ByteArrayOutputStream()
        Bitmap.createScaledBitmap(b, maxOf(1, (b.width * k).toInt()), maxOf(1, (b.height * k).toInt()), true)
            .compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }

    /** The attachments over the reply field: a tap on a picture marks it up, a long press removes it. */
    private fun showAttachments() {
        val row = find<LinearLayout>(R.id.attachRow)
        row.removeAllViews()
        pictures.forEachIndexed { i, jpeg ->
            val small = Images.previewOf(jpeg) ?: jpeg
            row.addView(ImageView(this).apply {
                setImageBitmap(BitmapFactory.decodeByteArray(small, 0, small.size)); scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "Picture ${i + 1}. Tap to mark it up, hold to remove it"
                setOnClickListener { markup(i) }
                setOnLongClickListener { pictures.removeAt(i); showAttachments(); true }
            }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { marginEnd = dp(6) })
        }
        files.forEachIndexed { i, (name, _) ->
            row.addView(TextView(this).apply {
                text = "$name  ✕"; setTextColor(Pal.ink); setPadding(dp(10), dp(24), dp(10), dp(24))
                setOnClickListener { files.removeAt(i); showAttachments() }
            })
        }
        find<View>(R.id.attachScroll).visibility = if (row.childCount > 0) View.VISIBLE else View.GONE
    }

    /** Draws on an attached picture, in the colour its swatch picks. */
    private fun markup(i: Int) {
        val bmp = BitmapFactory.decodeByteArray(pictures[i], 0, pictures[i].size) ?: return
        val draw = DrawView(this, bmp)
        val colours = intArrayOf(0xFFE53935.toInt(), 0xFFFDD835.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(),
            0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        val swatches = LinearLayout(this)
        colours.forEachIndexed { k, c ->
            swatches.addView(View(this).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c); setStroke(dp(1), Pal.line) }
                setOnClickListener(SwatchClickListener(draw, k, swatches, colours, resources.displayMetrics.density))
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(8) })
        }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(draw, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(420)))
            addView(swatches)
        }
        val d = Drawer(this).setTitle("Mark up").setView(page).setNegativeButton("Cancel", null).setNeutralButton("Undo", null)
            .setPositiveButton("Done") { _, _ -> pictures[i] = jpeg(draw.result()); showAttachments() }.create()
        d.show()
        d.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { draw.undo() }
    }

    /** Speaks a reply into the field; a second tap ends listening. */
    private fun mic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MIC_REQUEST); return
        }
        val e = ear ?: Ear(this, { t -> reply.setText(t); reply.setSelection(t.length) },
            { code -> if (code != 0) toast("Nothing was heard") }).also { ear = it }
        if (!e.available()) toast("Speech recognition is not available on this phone")
        else if (e.listening) e.finish() else e.start(false)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        if (code == MIC_REQUEST && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) mic()
    }

    // ---- The reader ----

    /** Messages of this chat the reader has not read out. */
    private fun showMissed() {
        val heard = prefs.heardIn(prefs.session)
        missed = adapter.all.filter { !it.mine && !isNotice(it) && it.key.startsWith("m") && idOf(it) > heard }
        find<View>(R.id.missedBox).visibility = if (missed.isEmpty()) View.GONE else View.VISIBLE
        find<TextView>(R.id.missedText).text =
            "${missed.size} message${if (missed.size == 1) "" else "s"} came in that the reader has not read out."
    }

    /** Reads [list] out, or has the PC read it while the PC talks, and counts the whole box as heard. */
    private fun hear(list: List<ChatItem>) {
        val msgs = list.map {
            Message(idOf(it), it.session, it.title, it.text, it.created, it.images, it.md, it.kind, it.files, it.from, 0, it.route)
        }
        when {
            msgs.isEmpty() -> {}
            Handover.pcTalks() -> Handover.askRead(this, msgs) { ok -> if (!ok) toast("The PC could not be asked to read") }
            else -> ReaderService.instance?.readFrom(msgs)
        }
        missed.maxOfOrNull(::idOf)?.let { prefs.setHeardIn(prefs.session, it); Handover.changed("heard") }
        showMissed()
    }

    private fun showControls() {
        find<ImageButton>(R.id.pause).setImageResource(if (prefs.paused) R.drawable.ic_play else R.drawable.ic_pause)
        find<ImageButton>(R.id.mute).setImageResource(if (prefs.muted) R.drawable.ic_muted else R.drawable.ic_volume)
    }

    // ---- The fold ----

    /** Hides (or brings back) the parts above the chat, sliding the rest into place. */
    private fun fold(hide: Boolean) {
        foldAnim?.end()
        val frame = chat.parent as ViewGroup
        val parts = listOf(find<View>(R.id.status), find<View>(R.id.sideViews).parent as View)
        val before = (0 until root.childCount).map { root.getChildAt(it) }.associateWith { it.top }
        val shot = if (hide && root.width > 0) Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            .also { root.draw(Canvas(it)) } else null
        parts.forEach { it.visibility = if (hide) View.GONE else View.VISIBLE }
        find<ImageButton>(R.id.sideMinimize).setImageResource(if (hide) R.drawable.ic_chat_min else R.drawable.ic_chat_max)
        foldWatch?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        foldWatch = FoldWatchListener(root, this, before, frame.top, frame, shot, if (hide) emptyList() else parts,
            if (hide) parts else null, null).also { root.viewTreeObserver.addOnGlobalLayoutListener(it) }
        root.viewTreeObserver.addOnPreDrawListener(AnimateFoldPreDrawListener(root, Ref.IntRef()))
    }

    // ---- New chats ----

    /** Picks the PC folder for a new chat: the crews' project folders, a new one, or any other. */
    private fun newChat() {
        val folders = (listOf(prefs.lastNewFolder) + CrewConfig.all(prefs).map(CrewConfig::folder))
            .filter { it.isNotEmpty() }.distinct()
        val parent = folders.firstOrNull()?.let { f -> f.substring(0, maxOf(f.lastIndexOf('/'), f.lastIndexOf('\\'), 0)) } ?: ""
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                folders + "New folder…" + "Other folder…")
        }
        val folderInput = EditText(this).apply { visibility = View.GONE }
        val nameInput = EditText(this).apply { hint = "Name of the chat (optional)" }
        val promptInput = EditText(this).apply { hint = "What should it start on?"; minLines = 2 }
        spinner.onItemSelectedListener = FolderSelectionListener(folderInput, folders)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(spinner); addView(folderInput); addView(nameInput); addView(promptInput)
        }
        val choice = Ref.ObjectRef<String?>()
        val start = FolderPickAction(folderInput, folders, spinner, nameInput, promptInput, this, parent,
            choice, reply.text.toString().trim())
        val d = Drawer(this).setTitle("New chat on the PC").setView(box).setNegativeButton("Cancel", null)
            .setPositiveButton("Start", null).create()
        d.show()
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { start(); if (choice.element != null) d.dismiss() }
    }

    /** Starts a new chat in the folder the picker names: the PC is asked through the "new"
     *  session, and the chat opens at once with its first message on its way. */
    fun confirmFolderPick(folderInput: EditText, folders: List<String>, spinner: Spinner, nameInput: EditText,
                          promptInput: EditText, a: MainActivity, parentPath: String, choice: Ref.ObjectRef<String?>,
                          typedReply: String) {
        val pos = spinner.selectedItemPosition
        val typed = folderInput.text.toString().trim()
        val folder = when {
            pos in folders.indices -> folders[pos]
            typed.isEmpty() -> { a.toast("Type the folder first"); return }
            // A new folder, or a bare name, goes under the folders' parent; a full path is taken as it is.
            pos == folders.size || !(typed.contains('/') || typed.contains('\\')) ->
                if (parentPath.isEmpty()) typed else "$parentPath/$typed"
            else -> typed
        }
        choice.element = folder
        val prompt = promptInput.text.toString().trim().ifEmpty { typedReply }
        val view = a.prefs.view
        val id = if (isAiMode(view)) newAiSession(view.removePrefix("ai:"))
            else (if (view == "group") "collab-" else "") + UUID.randomUUID().toString()
        val title = (if (view == "sol") "Sol · " else "") +
            nameInput.text.toString().trim().ifEmpty { folder.substringAfterLast('/').substringAfterLast('\\') }
        val now = System.currentTimeMillis() / 1000
        val item = ChatItem("s$now", true, id, "", prompt, "", "", "", "", now, 0, emptyList())
        bg {
            val err = try {
                relay().reply("new", JSONObject().put("session", id).put("title", title).put("folder", folder)
                    .put("prompt", prompt).put("view", view).toString(), prefs.replyKey); null
            } catch (e: Exception) { problem(e) }
            if (err != null) runOnUiThread { toast(err) }
            else runOnUiThread(ChatUpdateRunnable(this, id, title, folders, sessions + SessionInfo(id, title, 0, now, now),
                item, folder, "", folder, prompt, "Starting a chat in $folder"))
        }
    }

    /** A new chat the PC was asked to make: it joins the crew and opens with its first message. */
    fun applyChatUpdate(sessionId: String, title: String, folders: List<String>, sessions: List<SessionInfo>,
                        item: ChatItem, folder: String, model: String, cwd: String, prompt: String, text: String) {
        this.sessions = sessions
        prefs.lastNewFolder = folder
        CrewConfig.adopt(prefs, sessionId, modeFor(sessionId, title))
        prefs.session = sessionId; prefs.sessionTitle = title
        prefs.setModeSession(prefs.view, sessionId, title)
        Handover.opened(this, sessionId)
        find<TextView>(R.id.session).text = prefs.nameOf(sessionId, bareTitle(title))
        adapter.set(if (prompt.isEmpty()) emptyList() else listOf(item))
        if (reply.text.toString().trim() == prompt) reply.setText("")
        toast(listOf(text, model).filter { it.isNotEmpty() }.joinToString(" · "))
    }

    // ---- Search ----

    /** Searches this chat, or every chat on the PC. */
    fun search(v: View) = SearchPage.open(this, prefs, if (prefs.session.isEmpty()) null else SearchPage.ChatSource(
        { "Searches the ${adapter.all.size} messages loaded in this chat." },
        { q, stop ->
            val words = q.split(Regex("\\s+")).filter { it.isNotBlank() }
            val hits = adapter.all.reversed().filter { item -> !stop() && words.all { item.text.contains(it, true) } }
                .map { item ->
                    SearchPage.Hit(who(item), time(item.created), SearchPage.mark(item.text, words)) {
                        chat.setSelection(adapter.items.indexOfFirst { it.key == item.key } + chat.headerViewsCount)
                    }
                }
            hits to if (hits.isEmpty()) "Nothing in the messages loaded here." else "${hits.size} found"
        },
        { done -> older(done) }), 0, OpenSearchHitHandler(this))

    /** Opens the chat of a search hit at the hit. */
    fun openSearchHit(h: JSONObject) {
        val session = h.optString("session")
        val title = sessions.firstOrNull { it.session == session }?.title ?: h.optString("title")
        if (modeFor(session, title) != prefs.view) { prefs.view = modeFor(session, title); showTabs() }
        jumpTo = h
        openChat(session, title)
    }

    // ---- Collab modes and planning ----

    /** The line over the reply field: the collab mode of a group chat, or planning in a solo chat. */
    private fun showMode() {
        val session = prefs.session
        modeLine.visibility = View.VISIBLE
        modeLine.text = when {
            modeFor(session, "") == "group" -> "Mode: " + collabModeName(mode.ifEmpty { "general" }) + "  ▾"
            Planning.solo(session) && Planning.soloActive(adapter.all) -> Planning.head(Planning.stateOf(adapter.all))
            Planning.solo(session) -> Planning.MAKE_DRAFT + "…"
            else -> { modeLine.visibility = View.GONE; "" }
        }
    }

    private fun modes() {
        val session = prefs.session
        if (modeFor(session, "") != "group") { Planning.sheet(this, { sendText(it) }).show(); return }
        val crew = CrewConfig.crew(prefs, session)
        val keys = COLLAB_MODES.map { it.first to it.third } +
            ModeControls.customModes(crew).map { "mode:" + it.optString("id") to it.optString("name") }
        Sheets.choiceSheet(this, "Collab mode", keys.map { (key, what) ->
            val no = ModeControls.unavailable(crew, key)
            MenuEntry(collabModeName(key.ifEmpty { "general" }), R.drawable.ic_people, checked = key == mode,
                sub = no.ifEmpty { ModeControls.plan(crew, key).ifEmpty { what } }, enabled = no.isEmpty()) { mode = key; showMode() }
        } + MenuEntry(collabModeName("pins"), R.drawable.ic_pin, sub = "Send the pins of this chat to the group") { sendPins() })
    }

    // ---- Pins ----

    /** Copy, quote, thumbs-up, its links and pins for one message. */
    private fun itemMenu(item: ChatItem) {
        val session = prefs.session
        val pinned = pins.current(session).filter { it.key == item.key }
        Sheets.menu(this, who(item), listOf(
            MenuEntry("Copy", R.drawable.ic_copy) {
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", item.text))
            },
            MenuEntry("Quote in the reply", R.drawable.ic_quote) {
                reply.append("> " + withoutTo(item.text).lines().joinToString("\n> ") + "\n\n")
            },
            MenuEntry("Thumbs up", R.drawable.ic_thumb_up) { sendText("[[thumb ${item.key}]]") },
        ) + Regex("https?://[^\\s<>\"')\\]]+").findAll(item.text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?') }.distinct()
            .map { url -> MenuEntry("Open $url", R.drawable.ic_open) { openInBrowser(this, url) } } + PIN_COLORS.map { c ->
            MenuEntry("Pin: " + pinWords(c), R.drawable.ic_pin, fill = pinColor(c)) { pin(item, c, item.text, false) }
        } + MenuEntry("Pin one sentence…", R.drawable.ic_edit_note) {
            Sheets.choiceSheet(this, "Which sentence?", sentencesOf(item.text).map { s ->
                MenuEntry(s, R.drawable.ic_pin) { pin(item, PIN_GREEN, s, true) }
            })
        } + pinned.map { p ->
            MenuEntry("Unpin “${p.text.take(40)}”", R.drawable.ic_close) { pins.remove(session, p); adapter.notifyDataSetChanged() }
        }, "")
    }

    private fun pin(item: ChatItem, colour: String, text: String, sentence: Boolean) {
        pins.put(prefs.session, Pin(item.key, colour, text, "me", item.created, sentence, System.currentTimeMillis()))
        adapter.notifyDataSetChanged()
    }

    /** This chat's pins and its saved pin sets. */
    private fun pinSheet() {
        val session = prefs.session
        fun list(rows: List<View>) = Page.list(this, rows.ifEmpty { listOf(Page.note(this, "None yet")) })
        val now = list(pins.current(session).map { p -> Page.row(this, p.text.take(120), pinWords(p.color), R.drawable.ic_pin) })
        val sets = list(pins.sets(session).mapIndexed { i, s ->
            Page.row(this, s.name, "${s.pins.size} pins · ${time(s.at / 1000)}", R.drawable.ic_checklist) {
                Sheets.menu(this, s.name, listOf(
                    MenuEntry("Bring these pins back", R.drawable.ic_repeat) { pins.restore(session, i); adapter.notifyDataSetChanged() },
                    MenuEntry("Delete this set", R.drawable.ic_delete, danger = true) { pins.deleteSet(session, i) }), "")
            }
        })
        Sheets.infoSheet(this, "Pins", listOf("Pinned now" to now, "Saved sets" to sets), listOf(
            MenuEntry("Save as a set", R.drawable.ic_check_circle) {
                val field = EditText(this).apply { hint = "Name of the set" }
                Drawer(this).setTitle("Save the pins as a set").setView(field).setNegativeButton("Cancel", null)
                    .setPositiveButton("Save") { _, _ ->
                        pins.saveSet(session, field.text.toString().ifBlank { time(System.currentTimeMillis() / 1000) })
                        adapter.notifyDataSetChanged()
                    }.show()
            },
            MenuEntry(collabModeName("pins"), R.drawable.ic_people) { sendPins() },
        ))
    }

    /** Sends the pins of this chat to the group as the "pins" collab mode. */
    private fun sendPins() {
        val list = pins.current(prefs.session)
        if (list.isEmpty()) { toast("Pin some messages first"); return }
        mode = "pins"
        sendText("\n$FROM_CHAT\n" + list.joinToString("\n") { p ->
            "--- " + (adapter.all.firstOrNull { it.key == p.key }?.let(::who) ?: "Chat") + " · pinned ${pinWords(p.color)}\n${p.text}"
        })
    }

    // ---- Work orders ----

    /** The PC's crews and AIs from its status, and the orders of this crew (or all crews); a
     *  banner tells of orders not seen yet. */
    private fun loadPc() = bg {
        val r = relay()
        val state = try { r.state().second } catch (e: Exception) { null }
        CrewConfig.sync(prefs, state)
        CrewSetup.maybeFirstUse(this, prefs, state)
        val got = try { r.orders()?.optJSONArray("orders") } catch (e: Exception) { null }
        val list = newestFirst((0 until (got?.length() ?: 0)).mapNotNull { got?.optJSONObject(it) }
            .filter { prefs.allCrewOrders || CrewConfig.orderBelongs(prefs, it) })
        runOnUiThread { orders = list; showBanner(); showTabs() }
    }

    private fun showBanner() {
        banner?.let { root.removeView(it) }
        banner = null
        val seen = try { JSONObject(prefs.orderBannerSeen) } catch (e: Exception) { JSONObject() }
        val fresh = orders.filter { seen.optLong(it.optString("id"), -1) != it.optLong("updated") }
        val sig = fresh.joinToString(",") { it.optString("id") + ":" + it.optLong("updated") }
        if (fresh.isEmpty() || Snooze.hidden(prefs, "orders", sig)) return
        banner = LinearLayout(this).apply {
            setBackgroundColor(Pal.ban); gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@MainActivity).apply {
                text = "${fresh.size} work order${if (fresh.size == 1) " has" else "s have"} news"; setTextColor(Pal.banInk)
                setPadding(dp(12), dp(8), dp(8), dp(8)); setOnClickListener { openOrders() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Snooze.closeButton(this@MainActivity, Pal.banInk, "the orders news") { ms ->
                Snooze.hide(prefs, "orders", sig, ms); showBanner()
            })
        }
        root.addView(banner, root.indexOfChild(chat.parent as View))
    }

    /** The work orders; a tap opens the order's chat. Opening the list counts their news as seen. */
    fun openOrders() {
        prefs.orderBannerSeen = JSONObject().also { j -> orders.forEach { j.put(it.optString("id"), it.optLong("updated")) } }
            .toString()
        showBanner()
        Sheets.choiceSheet(this, "Work orders", orders.map { o ->
            val session = o.optJSONObject("from")?.optString("session").orEmpty().ifEmpty { o.optString("session") }
            MenuEntry(o.optString("title").ifEmpty { "Work order ${o.optString("id")}" }, R.drawable.ic_checklist,
                sub = listOfNotNull(o.optString("status").ifEmpty { null }, o.optLong("updated").takeIf { it > 0 }?.let(::time))
                    .joinToString(" · "),
                enabled = session.isNotEmpty()) {
                prefs.openOrder = o.optString("id")
                if (modeFor(session, "") != prefs.view) prefs.view = modeFor(session, "")
                openChat(session, o.optString("title"))
            }
        } + MenuEntry(if (prefs.allCrewOrders) "Only this crew's orders" else "Orders of every crew", R.drawable.ic_people) {
            prefs.allCrewOrders = !prefs.allCrewOrders; loadPc()
        })
    }

    // ---- Crews and the menu ----

    /** Sends a crew command to the PC on the control session. */
    fun crewCommand(msg: JSONObject) = bg {
        val err = try { relay().reply("control", msg.toString(), prefs.replyKey); null } catch (e: Exception) { problem(e) }
        runOnUiThread { toast(err ?: "Sent to the PC") }
    }

    /** The main menu: the other screens. */
    fun menu(v: View) = Sheets.menu(this, "PocketCrew", listOf(
        MenuEntry("Your AIs", R.drawable.ic_robot) { YourAis.open(this, prefs) },
        MenuEntry("Connection requests", R.drawable.ic_shield) { PcConnections.open(this, prefs) },
        MenuEntry("Find crews", R.drawable.ic_search) { PcGallery.open(this, prefs) },
        MenuEntry("Shared crews", R.drawable.ic_people) { PcGallery.shared(this, prefs) },
        MenuEntry("Crew screens", R.drawable.ic_checklist) { CrewScreens.open(this, prefs, ConfigCrewCommandHandler(this), ::openOrders) },
        MenuEntry("Paid pictures", R.drawable.ic_image) { PaidPictures.open(this, prefs) },
        MenuEntry("PC updates", R.drawable.ic_repeat) { PcMaintenance.updates(this, prefs) },
        MenuEntry("PC backups", R.drawable.ic_archive) { PcMaintenance.backups(this, prefs) },
        MenuEntry("Getting started", R.drawable.ic_check_circle) { GettingStarted.open(this, prefs) },
        MenuEntry("Settings", R.drawable.ic_tune) { startActivity(Intent(this, SettingsActivity::class.java)) },
    ), Handover.words())

    /** The crew picker: the crews to switch to, then what can be done with the selected one. */
    private fun crews() {
        val crew = CrewConfig.selected(prefs)
        val id = crew?.optString("id") ?: prefs.selectedCrew
        val kind = prefs.view.removePrefix("ai:")
        lateinit var d: AlertDialog
        fun row(label: String, icon: Int, tick: Boolean? = null, danger: Boolean = false, go: () -> Unit) =
            Page.row(this, label, icon = icon, tick = tick?.let { Page.tick(this, it) }, danger = danger) { d.dismiss(); go() }
        val rows = CrewConfig.all(prefs).map { c ->
            row(c.optJSONObject("recipe")?.optString("name").orEmpty().ifEmpty { c.optString("id") }, R.drawable.ic_people,
                c.optString("id") == id) {
                openCrew(c.optString("id"))
            }
        } + listOfNotNull(
            row("Set up this crew", R.drawable.ic_tune) { CrewSetup.open(this, prefs, id) },
            row("Crew screens", R.drawable.ic_checklist) { CrewScreens.open(this, prefs, CrewOptionsCommandHandler(this), ::openOrders) },
            row("Tools and automations", R.drawable.ic_clock) { CrewAutomation.open(this, prefs) },
            if (!isAiMode(prefs.view)) null else
                row("Use this crew's skills with ${CrewConfig.aiName(prefs, kind)}", R.drawable.ic_robot) { CrewJobs.adapt(this, prefs, id, kind) },
            row("Share this crew", R.drawable.ic_copy) { CrewInstaller.share(this, prefs, id) },
            if (!CrewInstaller.removable(crew)) null else
                row("Remove this crew", R.drawable.ic_delete, danger = true) { CrewInstaller.remove(this, prefs, id) },
            row("Removed crews", R.drawable.ic_add) { CrewInstaller.removedCrews(this, prefs) },
        )
        d = Drawer(this).setTitle("Crews")
            .setView(CrewPickerScroll(this, resources.displayMetrics.heightPixels * 2 / 3).apply { addView(Page.list(this@MainActivity, rows)) })
            .create()
        d.show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent, null)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        CrewInstaller.pendingShare(this)?.let { out.putParcelable(CrewInstaller.SAVED_SHARE, it) }
    }

    /** A crew file or text shared with the app opens the installer, and a rebuilt screen reopens the
     *  one it held; a PC notice opens the connection requests. */
    private fun handle(intent: Intent?, saved: Bundle?) {
        if (!CrewInstaller.fromIntent(this, prefs, intent))
            CrewInstaller.savedShare(saved)?.let { CrewInstaller.adopt(this, it); CrewInstaller.openUri(this, prefs, it) }
        if (intent?.getBooleanExtra(PcNotices.OPEN_REQUESTS, false) == true) {
            intent.removeExtra(PcNotices.OPEN_REQUESTS)
            PcConnections.open(this, prefs)
        }
    }

    // ---- The chat list ----

    private fun who(item: ChatItem): String = when (authorOf(item)) {
        "me" -> "You"
        "app" -> "PocketCrew"
        else -> if (aiKind(item.session).isNotEmpty()) CrewConfig.aiName(prefs, aiKind(item.session))
            else CrewConfig.name(prefs, item.from.ifEmpty { authorOf(item) }, item.session)
    }

    /** A picture of a row, or its preview. Blocking. */
    private fun picture(item: ChatItem, n: Int, preview: Boolean): Bitmap? =
        Images.load(prefs, idOf(item), n, item.mine, preview)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun showPicture(item: ChatItem, n: Int) = bg {
        val b = picture(item, n, false)
        runOnUiThread {
            if (b == null) toast("The picture is not available")
            else Drawer(this).setView(ImageView(this).apply { setImageBitmap(b); adjustViewBounds = true }).show()
        }
    }

    /** Fetches an attached file and opens it in an app that takes it. */
    private fun openFile(item: ChatItem, n: Int, name: String) = bg {
        try {
            val f = File(File(cacheDir, "files").apply { mkdirs() }, name.substringAfterLast('/'))
            f.writeBytes(E2E.decryptBytes(relay().file(idOf(item), n, item.mine)))
            val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
            runOnUiThread {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, contentResolver.getType(uri) ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), name))
            }
        } catch (e: Exception) { runOnUiThread { toast(problem(e)) } }
    }

    /** The open chat's rows, drawn at [scale]: thumbs-ups folded into the message they praise, and
     *  each of my messages with its status. */
    inner class ChatAdapter : BaseAdapter() {
        var scale = 1f
        var all: List<ChatItem> = emptyList()
        var items: List<ChatItem> = emptyList()
        private var praise: Map<String, List<String>> = emptyMap()
        private var statuses: Map<String, String> = emptyMap()

        fun set(list: List<ChatItem>) {
            all = list
            val (rows, praised) = foldThumbs(list)
            items = rows; praise = praised
            val session = sessions.firstOrNull { it.session == prefs.session }
            val crew = CrewConfig.crew(prefs)
            val expected = if (modeFor(prefs.session, "") == "group") ModeControls.group(crew).map { it.optString("id") }
                else emptyList()
            statuses = messageStatuses(rows.map {
                val r = replies[it.key]
                StatusIn(it.key, it.mine, it.key.startsWith("s"), r?.fromPc == true, (r?.delivered ?: 0) > 0, authorOf(it),
                    false, if (it.mine) toLineOf(it.text)?.first ?: "" else "")
            }, session?.busy == true, "working…", expected) { CrewConfig.name(prefs, it, prefs.session) }
            notifyDataSetChanged()
        }

        override fun getCount() = items.size
        override fun getItem(i: Int) = items[i]
        override fun getItemId(i: Int) = i.toLong()

        override fun getView(i: Int, old: View?, parent: ViewGroup): View {
            val item = items[i]
            val c = this@MainActivity
            val author = authorOf(item)
            val box = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(6), dp(12), dp(6))
                gravity = if (item.mine) Gravity.END else Gravity.START
            }
            fun line(t: CharSequence, size: Float, colour: Int) = TextView(c).apply {
                text = t; textSize = size * scale; setTextColor(colour); box.addView(this)
            }
            line(who(item) + " · " + time(item.created), 12f, Pal.timeText)
            // The plain text.
            val shown = SpannableStringBuilder(if (!item.mine) withoutQuick(item.text)
                else Planning.startShown(item.text) ?: collabModeShown(withoutKind(withoutTo(item.text))))
            // Sentence pins light up their words.
            pins.current(prefs.session).filter { it.key == item.key && it.sentence }.forEach { p ->
                val at = shown.indexOf(p.text)
                if (at >= 0) shown.setSpan(BackgroundColorSpan(pinColor(p.color)), at, at + p.text.length, 0)
            }
            line(shown, 16f, if (item.mine) Pal.meText else Pal.bubbleText).apply {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    setColor(when (author) { "me" -> Pal.accent; "app" -> Pal.noticeBg; "sol" -> Pal.solBg; else -> Pal.claudeBubble })
                    pins.wholeColor(prefs.session, item.key)?.let { setStroke(dp(3), pinColor(it)) }
                }
                setOnLongClickListener { itemMenu(item); true }
            }
            for (n in 0 until item.images) box.addView(ImageView(c).apply {
                val key = "${item.key}/$n"
                thumbs.get(key)?.let(::setImageBitmap)
                    ?: bg { picture(item, n, true)?.let { b -> thumbs.put(key, b); runOnUiThread { setImageBitmap(b) } } }
                contentDescription = "Picture ${n + 1}"; setOnClickListener { showPicture(item, n) }
            }, LinearLayout.LayoutParams(dp(160), dp(120)).apply { topMargin = dp(4) })
            item.files.forEachIndexed { n, name ->
                line("📎 $name", 14f, Pal.link).setOnClickListener { openFile(item, n, name) }
            }
            // A question with numbered choices gets the choices as buttons while it waits.
            val ask = sessions.firstOrNull { it.session == item.session }?.askId ?: 0
            if (!item.mine && ask == idOf(item) && !Answered.done(item.session, ask)) {
                Ask.parse(item.text).options.takeIf { it.size >= 2 }?.forEach { o ->
                    line(o, 15f, Pal.choiceText).apply { setPadding(dp(12), dp(6), dp(12), dp(6)); setOnClickListener { sendText(o) } }
                }
            }
            Planning.cardOf(item.md)?.let { box.addView(Planning.card(c, it, scale) { t -> sendText(t) }) }
            praise[item.key]?.let { who ->
                line("$THUMB_UP " + who.joinToString(", ") { if (it == "me") "you" else CrewConfig.name(prefs, it, item.session) }, 13f, Pal.muted)
            }
            statuses[item.key]?.let { line(it, 12f, Pal.muted) }
            return box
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
                // At fraction 1 each strip is where it was; at 0 it has moved as the row below it,
                // never over the row above.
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
