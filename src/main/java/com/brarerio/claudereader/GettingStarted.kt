/*
 * Shows a setup checklist built from the PC's start.status reply, then an optional three-page
 * tour. open shows the checklist in a Drawer, whose Phone tour button starts tour at page 0. Each
 * tour page's Next button then opens the following page.
 */
package com.brarerio.claudereader

import android.app.Activity
import org.json.JSONObject

internal object GettingStarted{
    fun open(a:Activity,prefs:Prefs){
        PcControl.call(a,prefs,"start.status"){r->
            val steps=(r.optJSONObject("start")?:r).optJSONObject("steps")?:JSONObject()
            // Insertion order fixes the display order. A step counts as Done only when its object
            // has done set to true.
            val body=LinkedHashMap<String,String>().apply{
                put("ai","Connect an AI");put("phone","Pair your phone");put("crew","Choose a crew");put("job","Try a first job")
            }.entries.joinToString(separator="\n\n"){e->
                val o=steps.optJSONObject(e.key);"${if(o?.optBoolean("done")==true) "Done" else "To do"}: ${e.value}"
            }
            Drawer(a).setTitle("Getting started").setMessage(body)
                .setPositiveButton("Phone tour") { _, _->tour(a,0) }.setNegativeButton("Close",null).show()
        }
    }
    private fun tour(a:Activity,i:Int){
        // i must be 0 to 2, because other values fall outside the three pages.
        val (title,text)=listOf(
            "Choose a crew" to "Use the crew picker to choose whose jobs and chats you want to see. Each crew keeps its own settings.",
            "Find a chat" to "Open the chat list to choose a conversation. Search all chats in the menu finds saved messages and crew results on your PC.",
            "Give a job" to "Write a clear job in the reply box and tap Send. Review connection requests before allowing access or sending an email. Stop ends a running crew job."
        )[i]
        Drawer(a).setTitle("${i+1} of 3: $title").setMessage(text)
            .setNegativeButton("Skip",null).setPositiveButton(if(i==2)"Done" else "Next"){_,_->if(i<2)tour(a,i+1)}.show()
    }
}
