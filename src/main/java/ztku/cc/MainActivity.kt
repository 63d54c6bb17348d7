/*
 * Reads the task_success raw JSON into a Task and keeps this activity in a static slot. It then
 * opens the browser on the backend home page, titled with the app name, and closes itself. The
 * companion gives the pay and browser code that kept instance and the private "user" preferences
 * file.
 */
package ztku.cc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mao.cat.R
import org.json.JSONObject
import ztku.cc.ui.activity.BrowserActivity

class MainActivity : AppCompatActivity() {
    class Task(val title: String, val content: String, val event: String, val eventContent: String, val show: String)

    lateinit var taskSuccess: Task

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString throws JSONException if any of the five keys is absent, so onCreate fails.
        val json = JSONObject(resources.openRawResource(R.raw.task_success).reader().readText())
        taskSuccess = Task(json.getString("title"), json.getString("content"), json.getString("event"),
            json.getString("eventContent"), json.getString("show"))
        current = this
        startActivity(Intent(this, BrowserActivity::class.java).putExtra("url", PayUrls.home)
            .putExtra("title", getString(R.string.app_name)))
        finish() // the browser is the app's screen; its task stays for paySuccess
    }

    companion object {
        private var current: MainActivity? = null
        fun hasTask() = current != null
        /**
         * The !! throws NullPointerException until some MainActivity has run onCreate; hasTask
         * lets callers check first.
         */
        fun instance() = current!!
        fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
    }
}
