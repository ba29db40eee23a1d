/*
 * Drags a job card with the finger and, on release, records the new job order through
 * CrewBuilder.openChange. Down lifts the card and stops the ScrollView from scrolling, move shifts
 * the card, and up or cancel puts it back. Only up computes an order, and it is compared against
 * js so that dropping a card in place records nothing.
 */
package com.brarerio.claudereader

import android.content.SharedPreferences
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Lets a job card be dragged to a new place in the list.
internal class CrewBuilderOpenTouchListener(val busy: Ref.BooleanRef, val scroll: ScrollView, val card: LinearLayout, val density: Float, val cards: MutableList<LinearLayout>, val js: List<JSONObject>, val jname: String, val jid: String?, val history: MutableList<Pair<String, String>>, val draft: Ref.ObjectRef<CrewBuilder.Draft?>, val drawEdit: Ref.ObjectRef<() -> Unit>, val local: SharedPreferences, val basedLine: Ref.ObjectRef<TextView?>, val previewBox: Ref.ObjectRef<LinearLayout?>, val checking: Ref.BooleanRef, val checkedDoc: Ref.ObjectRef<String?>, val pcProblem: Ref.ObjectRef<String?>, val checkLine: Ref.ObjectRef<TextView?>, val problemBox: Ref.ObjectRef<LinearLayout?>, val undoButton: Ref.ObjectRef<Button?>, val saveButton: Ref.ObjectRef<Button?>, val exportButton: Ref.ObjectRef<Button?>, val placeButton: Ref.ObjectRef<Button?>, val summary: Ref.ObjectRef<JSONObject?>, val layout: LinearLayout, val ui: ContextThemeWrapper, val note: Ref.ObjectRef<String?>, val noteAlert: Ref.BooleanRef, val status: Ref.ObjectRef<TextView?>) : View.OnTouchListener {
  /**
   * Finger's screen Y at ACTION_DOWN. rawY is used because the card itself moves, which would skew
   * view-relative coordinates.
   */
  var startY: Float = 0f

  override fun onTouch(v: View, e: MotionEvent): Boolean {
    when(e.actionMasked) {
      MotionEvent.ACTION_DOWN ->  {
        // No drag starts while busy is set, and the event is left unconsumed.
        if(busy.element) return false;
        startY = e.rawY;
        scroll.requestDisallowInterceptTouchEvent(true);
        card.setElevation(8 * density);
        card.setAlpha(0.92f);
      }
      MotionEvent.ACTION_MOVE ->  {
        card.setTranslationY((e.rawY - startY));
      }
      MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL ->  {
        // getTop ignores translation, so adding the translation gives the dropped position, which
        // is why this runs before the reset. Example: cards 100 high with tops 0, 100 and 200.
        // Dragging the first down 160 gives a centre of 210. Only the second card's centre, 150,
        // lies above it, so i is 1 and the order becomes second, first, third, reported as place
        // 2.
        val centre = card.getTop() + card.getTranslationY() + (card.getHeight() / 2.0f);
        card.setTranslationY(0f);
        card.setElevation(0f);
        card.setAlpha(1f);
        scroll.requestDisallowInterceptTouchEvent(false);
        if(e.getActionMasked() == MotionEvent.ACTION_UP) {
          val target = cards.filter { it !== card };
          // New place: the number of other cards whose centre lies above the dropped card's centre.
          val i = target.count { it.getTop() + it.getHeight() / 2.0f < centre };
          // Tags must be job id Strings, and cards must be in on-screen order, for index i to line
          // up with this list.
          val order = target.map { it.getTag() as String }.toMutableList();
          // jid must be non-null here, or this throws.
          order.add(i, jid!!);
          val before = js.map { it.optString("id") };
          if(order != before) CrewBuilder.openChange(history,draft,drawEdit,local,basedLine,previewBox,checking,checkedDoc,pcProblem,checkLine,problemBox,undoButton,saveButton,busy,exportButton,placeButton,summary,layout,ui,density,note,noteAlert,status,change="reorder-jobs",null,order=JSONArray(order),message="Moved $jname to place ${i + 1}.");
        }
      }
    }
    // Every other event is consumed, so the card keeps receiving the gesture.
    return true;
  }
}
