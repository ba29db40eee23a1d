/*
 * Shows a selected crew's reusable screens, which are described in JSON, as dialogs and sends user
 * actions back through the send callback. open lists the crew's screens in a choice sheet, and
 * each entry calls show. show builds views for the screen's template and typed fields, and records
 * every editable view in controls under its id. Each action button reads those controls, checks
 * the required and range rules, and sends a command. Refresh fetches relay state on a background
 * thread, syncs CrewConfig, and reopens the dialog with the newest copy of the same screen.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CrewScreens {
    /**
     * A null array gives an empty list, so an absent section renders nothing; getJSONObject throws
     * if an element is not an object.
     */
    private fun rows(a:JSONArray?) = if(a==null) emptyList() else (0 until a.length()).map{a.getJSONObject(it)}
    fun open(activity:Activity,prefs:Prefs,send:(JSONObject)->Unit,orders:()->Unit) {
        // With no selected crew, nothing is shown and no message is given.
        val crew=CrewConfig.selected(prefs) ?: return
        val screens=rows(crew.optJSONArray("screenViews"))
        if(screens.isEmpty()) { Toast.makeText(activity,"This crew has no reusable screens",Toast.LENGTH_SHORT).show(); return }
        Sheets.choiceSheet(activity,"Crew screens",screens.map{screen->MenuEntry(screen.getString("title"),R.drawable.ic_checklist){show(activity,prefs,crew.getString("id"),screen,send,orders)}})
    }

    fun show(activity:Activity,prefs:Prefs,crew:String,screen:JSONObject,send:(JSONObject)->Unit,orders:()->Unit) {
        val t=screen.getString("template")
        // An unknown template returns before any view is built.
        if(t !in listOf("list","checklist","notes","report","form","dashboard","orders")) return
        val data=screen.getJSONObject("data")
        val root=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(24,12,24,12)}
        // Insertion order follows the order in which views are added; keys are checklist item ids,
        // "text" or field ids, so a field sharing an id with an item replaces it.
        val controls=linkedMapOf<String,View>()
        fun label(s:String)=TextView(activity).apply{text=s;setPadding(0,10,0,10)}.also{root.addView(it)}
        // The orders button and refresh refer to dialog before it is assigned below; their clicks
        // can only happen once the dialog is showing.
        lateinit var dialog:AlertDialog
        if(t=="orders") root.addView(Button(activity).apply{isAllCaps=false;text="Open Work orders";setOnClickListener{dialog.dismiss();orders()}})
        if(t=="list"||t=="checklist") rows(data.optJSONArray("items")).forEach{row->
            if(t=="checklist") CheckBox(activity).apply{text=row.getString("title");isChecked=row.getBoolean("checked");contentDescription=text}.also{root.addView(it);controls[row.getString("id")]=it}
            else label(row.getString("title"))
            if(row.has("text")) label(row.getString("text"))
        }
        if(t=="notes") EditText(activity).apply{setText(data.getString("text"));minLines=4;contentDescription=screen.getString("title");filters=arrayOf(android.text.InputFilter.LengthFilter(16000))}.also{root.addView(it);controls["text"]=it}
        if(t=="report") label(data.getString("text"))
        if(t=="dashboard") rows(data.optJSONArray("metrics")).forEach{label("${it.getString("label")}: ${it.getString("value")}")}
        rows(screen.optJSONArray("fields")).forEach{f->
            val id=f.getString("id")
            label("${f.getString("label")}${if(f.getBoolean("required")) " (required)" else ""}")
            val value=data.optJSONObject("values")?.opt(id)
            // A boolean field is checked only when the stored value is exactly true. For a choice
            // field, "Choose" sits at index 0, so with choices A and B a stored "B" selects 2, and
            // an unmatched value (-1) falls back to 0.
            val view=when(f.getString("type")) {
                "boolean"->CheckBox(activity).apply{text=f.getString("label");isChecked=value==true}
                "choice"->Spinner(activity).apply{val choices=listOf("Choose")+f.getJSONArray("choices").let{a->(0 until a.length()).map{a.getString(it)}};adapter=ArrayAdapter(activity,android.R.layout.simple_spinner_dropdown_item,choices);setSelection(choices.indexOf(value?.toString()).coerceAtLeast(0))}
                else->EditText(activity).apply{setText(value?.toString()?:"");if(f.getString("type")=="number")inputType=android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;if(f.getString("type")=="multiline")minLines=3;filters=arrayOf(android.text.InputFilter.LengthFilter(f.optInt("maxLength",8000)))}
            }
            view.contentDescription=f.getString("label");view.tag="screen-field-$id";root.addView(view);controls[id]=view
        }
        // Starts with the screen's last error, if any, and is later reused for all progress and
        // error messages.
        val status=label(screen.optJSONObject("last")?.optString("error")?:"")
        fun refresh(button:Button) {
            button.isEnabled=false; status.text="Refreshing..."
            // The relay call runs off the UI thread, and every view update goes back through
            // runOnUiThread.
            Thread{ try {
                val payload=(Relay(prefs.url,prefs.key).state().second as JSONObject)
                activity.runOnUiThread {
                // If the user closed the dialog while the request was running, the result is
                // dropped.
                if(!dialog.isShowing) return@runOnUiThread
                CrewConfig.sync(prefs,payload)
                val latest=CrewConfig.all(prefs).find{it.optString("id")==crew}?.optJSONArray("screenViews")?.let{a->
                    rows(a).find{it.optString("id")==screen.getString("id")}
                }
                // The dialog is rebuilt from the synced copy; if the screen no longer exists, the
                // button is enabled again.
                if(latest!=null) { dialog.dismiss(); show(activity,prefs,crew,latest,send,orders) }
                else { button.isEnabled=true; status.text="Screen is unavailable. Wait for the PC to connect." }
                }
            } catch(e:Exception){ activity.runOnUiThread{button.isEnabled=true; status.text="Could not refresh: ${e.message}"} } }.start()
        }
        // Refresh gets a null listener here and is wired in the show listener, so pressing it does
        // not close the dialog.
        dialog=Drawer(activity).setTitle(screen.getString("title")).setView(ScrollView(activity).apply{addView(root)}).setNegativeButton("Close",null).setNeutralButton("Refresh",null).create()
        // Orders actions are left out because the orders template already has its own button.
        rows(screen.optJSONArray("actions")).filter{it.getString("kind")!="orders"}.forEach{a->
            root.addView(Button(activity).apply{isAllCaps=false;text=a.getString("label");setOnClickListener{try{
                // Spinner index 0 becomes "". A non-empty number field becomes a Double, and input
                // such as "-" throws, which is shown by the catch below.
                val values=JSONObject(); controls.forEach{(id,v)->values.put(id,when(v){
                    is CheckBox->v.isChecked
                    is Spinner->if(v.selectedItemPosition==0) "" else v.selectedItem.toString()
                    is EditText->{val f=rows(screen.optJSONArray("fields")).find{it.getString("id")==id}?.getString("type");if(f=="number")(if(v.text.isNotEmpty())v.text.toString().toDouble() else v.text.toString()) else v.text.toString()}
                    else->""
                })}
                // Required fails only for a missing value or ""; an unchecked box (false) passes.
                // With min 0 and max 10, a value of 12.5 is rejected.
                rows(screen.optJSONArray("fields")).forEach{f->
                    val v=values.opt(f.getString("id")); if(f.getBoolean("required")&&(v==null||v=="")) throw IllegalArgumentException("Missing ${f.getString("label")}")
                    if(v is Double&&(f.has("min")&&v<f.getDouble("min")||f.has("max")&&v>f.getDouble("max"))) throw IllegalArgumentException("Number is outside the allowed range")
                }
                // Each click sends the screen revision and a new random request id.
                send(JSONObject().put("cmd","crew-screen-action").put("crew",crew).put("screen",screen.getString("id")).put("action",a.getString("id")).put("request",JSONObject().put("values",values).put("revision",screen.getLong("revision")).put("request",UUID.randomUUID().toString())))
                status.text="Sent to the PC. Refresh to see the saved result."
            }catch(e:Exception){status.text="Check the fields: ${e.message}"} } })
        }
        // This button is added for every template.
        root.addView(Button(activity).apply{isAllCaps=false;text="Stop all crews";setOnClickListener{send(JSONObject().put("cmd","crew-stop-all"));status.text="Stop sent to the PC."}})
        dialog.setOnShowListener{Drawer.style(dialog);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps=false;dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps=false;dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener{refresh(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))}}
        dialog.show()
    }
}
