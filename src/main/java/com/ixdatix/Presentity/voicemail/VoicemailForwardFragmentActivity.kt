/*
 * Lets the user pick a colleague to forward one voicemail to, then waits for the forward to
 * finish. The activity reads the voicemail from its intent and hosts a list fragment. The
 * fragment's loader fetches recipients in the background and hands them to a RecipientAdapter.
 * Tapping a row opens a confirmation dialog whose metadata carries the chosen extension. On
 * confirmation the activity starts the forward with that extension. A local broadcast then reports
 * the outcome: success closes the activity with RESULT_OK, and failure only shows a toast.
 */
package com.ixdatix.Presentity.voicemail

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment.OnChoiceConfirmed
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs
import com.ixdatix.Presentity.parser.xml.VoicemailRecipientGetParser
import com.ixdatix.Presentity.voicemail.VoicemailStatusReceiver.MessageStatusEventArgs
import com.ixdatix.Presentity.voicemail.VoicemailStatusReceiver.OnMessageStatusChanged

import kotlin.LazyThreadSafetyMode

class VoicemailForwardFragmentActivity : PresentityFragmentActivityBase(), OnChoiceConfirmed,
  OnMessageStatusChanged {
  companion object {
  }

  private var voicemail: VoicemailInfo? = null
  /**
   * Built with this activity as its argument; it is registered and unregistered in step with
   * onCreate and onDestroy.
   */
  private var voicemailStatusReceiver = VoicemailStatusReceiver(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Read before anything else because initFragments adds the list fragment only when this is
    // non-null.
    voicemail = intent.getParcelableExtra("com.ixdatix.presentity.VOICEMAIL_FORWARD_ACTIVITY.VOICEMAIL")
    enableStatusFragment = false
    setContentView(R.layout.main)
    super.onCreate(savedInstanceState)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    LocalBroadcastManager.getInstance(this).apply {
      // Only the forwarded action is subscribed, so the archive, remove, state and note callbacks
      // below stay empty.
      registerReceiver(voicemailStatusReceiver, IntentFilter("com.ixdatix.presentity.action.MESSAGE_FORWARDED"))
    }
  }

  override fun initFragments(savedInstanceState: Bundle?, transaction: FragmentTransaction) {
      voicemail?.let {
        // The voicemail travels to the fragment through its arguments bundle; the "recipients" tag
        // names the fragment in the transaction.
        transaction.add(
          R.id.mainListView,
          VoicemailForwardListFragment.newInstance(it),
          "recipients"
        )
      }
  }

  override fun messageForwarded(args: MessageStatusEventArgs) {
    if (args.success) {
      // The success toast is posted to the main looper, and finish runs right after it is queued.
      Handler(Looper.getMainLooper()).post {
        Toast.makeText(this, this.getString(
          R.string.vmfa_view_dialog_forwarding_message_notify), Toast.LENGTH_SHORT).show()
      }
      setResult(RESULT_OK)
      finish()
    } else {
      Toast.makeText(this, this.getString(
        R.string.vmfa_view_dialog_forward_message_notify_failed), Toast.LENGTH_SHORT).show()
    }
  }

  override fun messageArchived(args: MessageStatusEventArgs) {}

  override fun messageRemoved(args: MessageStatusEventArgs) {}

  override fun messageStateChanged(arg: MessageStatusEventArgs) {}

  override fun noteSaved(arg: MessageStatusEventArgs) {}

  override fun choiceConfirmed(
    buttonId: Int,
    action: String,
    args: SelectionConfirmedEventArgs
  ) {
    // Both checks must match what the fragment's dialog uses: the "forward_voicemail" action
    // (compared ignoring case) and a button id equal to RESULT_OK.
    if (RESULT_OK == buttonId && "forward_voicemail".equals(action, true) ) {
      IntentUtils.Voicemail.forward(
        this, voicemail!!.id, args.metaData!!.getString("extension")!!
      )
    }
  }

  override fun onOptionsItemSelected(item : MenuItem) : Boolean {
    val id = item.itemId

    when (id) {
      // The up arrow enabled in onCreate closes the activity without setting a result.
      android.R.id.home -> {
        finish()
        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onDestroy() {
    LocalBroadcastManager.getInstance(this).apply {
      unregisterReceiver(voicemailStatusReceiver)
    }
    super.onDestroy()
  }

  class VoicemailForwardViewHolder(val view: View) {
    /**
     * With LazyThreadSafetyMode.NONE each view is looked up once, on first access, with no
     * locking, so it must only be read from the UI thread.
     */
    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<ImageView>(R.id.icon) }
    val title: TextView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.title) }
    val description: TextView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.description) }
  }

  class VoicemailForwardListFragment : ListFragment(), LoaderManager.LoaderCallbacks<List<VoicemailRecipientInfo>> {

    companion object {
      /**
       * The voicemail is stored under "voicemail" in the arguments.
       */
      internal fun newInstance(message: VoicemailInfo): VoicemailForwardListFragment {
        val frag = VoicemailForwardListFragment()
        val args = Bundle()
        args.putParcelable(
          "voicemail", message
        )
        frag.arguments = args
        return frag
      }
    }

    private lateinit var _adapter: RecipientAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      _adapter =
        RecipientAdapter(
          requireContext()
        )
      listAdapter = _adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      // Loader id 0 is the only loader; after recreation initLoader reconnects to the existing one
      // rather than building a new one.
      loaderManager.initLoader(0, null, this)
      setEmptyText("Downloading list of colleagues")
      // Hides the list behind a progress indicator until onLoadFinished shows it again.
      setListShown(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
      menuInflater.inflate(R.menu.voicemail_forward_menu, menu)
      super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<VoicemailRecipientInfo>> {
      return ForwardInfoLoader(requireContext())
    }

    override fun onLoaderReset(loader: Loader<List<VoicemailRecipientInfo>>) {
      _adapter.clear()
    }

    override fun onLoadFinished(
      loader: Loader<List<VoicemailRecipientInfo>>,
      recipients: List<VoicemailRecipientInfo>
    ) {
      // For an empty result the empty text changes from the download message to the not-found
      // message.
      if (0 == recipients.size) setEmptyText("Did not find any colleagues")
      // A restarted loader delivers its cached list again, so the list is replaced, not extended.
      _adapter.clear()
      recipients.forEach { _adapter.add(it) }

      // Animates only when the fragment is resumed; otherwise the list appears at once.
      if (isResumed) setListShown(true)
      else setListShownNoAnimation(true)
    }

    override fun onListItemClick(lst: ListView, v: View, position: Int, id: Long) {
      super.onListItemClick(lst, v, position, id)
      val recipient = _adapter.getItem(position) as VoicemailRecipientInfo?

      if (null != recipient) {
        val args = Bundle()
        args.putString("extension",
          recipient.extension)
        // The dialog result goes to the activity's choiceConfirmed, which forwards only for this
        // action name and the positive button.
        ConfirmChoiceDialogFragment
          .newInstance(
            "forward_voicemail",
            getString(R.string.vmfa_view_dialog_forward_message_title),
            getString(R.string.vmfa_view_dialog_forward_message_question) + " " + recipient.name + "?",
            args
          )
          .show(parentFragmentManager, "confirm")
      }
    }

    class ForwardInfoLoader(context: Context) :
      AsyncTaskLoader<List<VoicemailRecipientInfo>>(context) {

      private var _recipients: List<VoicemailRecipientInfo>? = null

      override fun deliverResult(data: List<VoicemailRecipientInfo>?) {
        // Results that arrive while the loader is stopped are dropped; onStartLoading later
        // redelivers the cached list.
        if (isStarted) super.deliverResult(data)
      }

      override fun onStartLoading() {
        // Reuse the recipients from an earlier load instead of fetching again
        if (null != _recipients) deliverResult(_recipients)
        else forceLoad()
      }

      override fun onStopLoading() {
        // Stopping cancels any fetch that is running.
        cancelLoad()
      }

      override fun loadInBackground(): List<VoicemailRecipientInfo>? {
        val config = PresentitySettings.load(context)
        // The query starts from the configured SOAP client's base URL and adds
        // action=get-recipients.
        val query = FlexiSoapClient(config).baseUrl
        query.parameters.setParam("action", "get-recipients")
        // The result is cached in _recipients so that later starts reuse it without a new network
        // request.
        _recipients = VoicemailRecipientGetParser().parseRecipients(query)

        return _recipients
      }
    }
  }

  class RecipientAdapter(context : Context) : ArrayAdapter<Any>(context, R.layout.row_presentity) {
    override fun getItemViewType( position :Int) : Int {
      return 1
    }

    override fun getView(position :Int, convertView :View?, parent :ViewGroup ) :View {
      val row: View
      val holder: VoicemailForwardViewHolder

      // Each item is cast to VoicemailRecipientInfo, so the adapter must hold only recipients.
      val recipient = getItem(position) as VoicemailRecipientInfo

      // A new row is inflated only when there is no recycled view; a recycled row gives back its
      // holder through its tag.
      if (null == convertView) {
        row = LayoutInflater.from(context).inflate(R.layout.row_presentity, null)
        holder = VoicemailForwardViewHolder(row)
        row.tag = holder
      } else {
        row = convertView
        holder = convertView.tag as VoicemailForwardViewHolder
      }

      holder.title.text = recipient.name
      holder.description.text = recipient.extension
      holder.icon.setImageResource(R.drawable.menu_forward)
      holder.view.setBackgroundResource(R.drawable.menu_selector)

      return row
    }
  }
}
