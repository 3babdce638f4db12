/*
 * Shows the app's languages as a vertical list and switches the app to the one the user picks. On
 * create, the list gets the language texts and the active position from LanguageRoutes, and this
 * activity is handed to LanguagesAdapter as its LanguagesInterface. When a row is picked,
 * onLanguageChanged saves the new language and restarts the app at SplashActivity on a fresh task.
 * The back arrow only closes this screen.
 */
package eu.dortador.courier.ui.languages

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.splash.SplashActivity
import eu.dortador.courier.utils.LanguageRoutes

class LanguagesActivity : BaseActivity(), LanguagesInterface {

    // The views of R.layout.activity_languages, looked up where they are used.
    private val backArrowIV get() = findViewById<ImageView>(R.id.backArrowIV)
    private val languagesRV get() = findViewById<RecyclerView>(R.id.languagesRV)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_languages)
        loadUI()
        initListeners()
    }

    private fun loadUI() {
        languagesRV.layoutManager = LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
        )
        val languages = LanguageRoutes.getLanguageTexts()
        // The saved language's index is passed so the adapter can mark the current row.
        val activeLanguagePosition = LanguageRoutes.activeLanguagePosition(this)
        // The activity is passed both first and last, so the adapter reports picks back through
        // onLanguageChanged below.
        val languagesAdapter = LanguagesAdapter(
                this,
                languages,
                activeLanguagePosition,
                this
        )
        languagesRV.adapter = languagesAdapter
    }

    private fun initListeners() {
        backArrowIV.setOnClickListener {
            finish()
        }
    }

    override fun onLanguageChanged(position: Int) {
        // The choice is stored before the restart, so the screens built afterwards can read it.
        LanguageRoutes.setCurrentLanguage(position, this)
        val intent = Intent(this, SplashActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so no screen built
        // under the old language stays on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

}
