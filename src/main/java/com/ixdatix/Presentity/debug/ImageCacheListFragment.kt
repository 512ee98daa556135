/*
 * Debug screen that lists every file in the disk image cache with its hash, user id, extension,
 * file name and a decoded thumbnail. onViewCreated creates the adapter and then starts loader 0.
 * onCreateLoader hands that same adapter to ImageLoader, which reads the cache on a background
 * thread; in deliverResult the loader itself fills the adapter and reveals the list. The menu can
 * clear the cache or reload it, and onLoaderReset and onDestroy empty the adapter. The adapter
 * must exist before the loader is created, because onCreateLoader dereferences it with !!.
 */
package com.ixdatix.Presentity.debug

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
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
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.graphics.BitmapUtils
import com.ixdatix.Presentity.graphics.CacheFile
import com.ixdatix.Presentity.graphics.DiskImageCache

public class ImageCacheListFragment : ListFragment(), LoaderManager.LoaderCallbacks<List<CacheFile>> {

    /**
     * Null until onViewCreated runs; onCreateLoader, onLoaderReset and onDestroy use !! on it, so
     * any of them throws NullPointerException if it runs before onViewCreated.
     */
    private var _adapter: CachedImageAdapter? = null

    companion object {
        // ---------------------------------------------------------
        // Static methods
        // ---------------------------------------------------------
        public fun newInstance() : ImageCacheListFragment {
            val f = ImageCacheListFragment()
            // The arguments bundle is left empty; nothing in the fragment reads arguments.
            val args = Bundle()

            f.arguments = args
            return f
        }
    }

    // ---------------------------------------------------
    // ListFragment overrides
    // ---------------------------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = listView
        // A transparent 6-pixel divider leaves a gap between rows rather than drawing a line.
        list.divider = ColorDrawable(Color.TRANSPARENT)
        list.dividerHeight = 6
        list.setCacheColorHint(Color.TRANSPARENT)

        // Set the empty view
        setEmptyText("Loading cached images")

        // Initialize the adapter
        val c = requireContext().applicationContext
        _adapter = CachedImageAdapter(c)

        listAdapter = _adapter

        // Start with a progress indicator
        setListShown(false)
        // Loader id 0 is the only loader. If it already exists, for example after the view is
        // recreated, restartLoader throws away its old result and loads again; otherwise
        // initLoader creates it through onCreateLoader.
        val lm = loaderManager
        if (lm.getLoader<Any>(0) == null) {
            lm.initLoader(0, null, this)
        } else {
            lm.restartLoader(0, null, this)
        }

        IntentUtils.CallHistory.get(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the clear and refresh actions do
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.cache_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.clear) {
            // Empties the cache on disk through a new DiskImageCache on the app cache directory,
            // then reruns the loader so the list shows the emptied cache.
            val app = PresentityApplication.instance()
            val diskCache = DiskImageCache.newCache(app.cacheDir)
            diskCache.clear()
            loaderManager.restartLoader(0, null, this)
            return true
        } else if (id == R.id.refresh) {
            loaderManager.restartLoader(0, null, this)
            return true
        } else if (id == android.R.id.home) {
            // This is the up button turned on by ImageCacheActivity; finishing the activity goes
            // back to the previous screen.
            requireActivity().finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // ---------------------------------------------------
    // ListView events
    // ---------------------------------------------------
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
    }

    // ---------------------------------------------------
    // LoaderCallbacks<List<CacheFile>> overrides
    // ---------------------------------------------------
    public override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<CacheFile>> {
        val c = requireContext().applicationContext
        // The loader gets the application context, and it keeps this fragment and the adapter so
        // it can display results itself in deliverResult.
        return ImageLoader(c, this, _adapter!!)
    }

    public override fun onLoadFinished(loader: Loader<List<CacheFile>>, data: List<CacheFile>) {
    }

    public override fun onLoaderReset(loader: Loader<List<CacheFile>>) {
        // Empties the list so the rows do not show a result the loader has discarded.
        _adapter!!.clear()
    }

    //<editor-fold desc="Overrides">
    public override fun onDestroy() {
        PresentityApplication.instance().isCallHistoryLoaded = false
        // Clearing here uses the adapter's own clear override, which sends one change notification
        // at the end.
        _adapter!!.clear()
        super.onDestroy()
    }
    //</editor-fold>

    //<editor-fold desc="CachedImageAdapter">
    class CachedImageAdapter(context: Context) : ArrayAdapter<CacheFile>(context, R.layout.cachedimage) {

        /**
         * Looked up once per adapter and reused for every row that getView inflates.
         */
        private val weakInflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //<editor-fold desc="ImageViewWrapper">
        class ImageViewWrapper(private val _view: View) {
            /**
             * Each child view is found on first access and then cached, so findViewById runs at
             * most once per view in each row; a getter throws through !! if the layout has no view
             * with that id.
             */
            private var _image: ImageView? = null
            private var _userId: TextView? = null
            private var _userExtension: TextView? = null
            private var _filename: TextView? = null
            private var _hash: TextView? = null

            val image: ImageView
            get() {
                if (_image == null) {
                    _image = _view.findViewById(R.id.image)
                }

                return _image!!
            }

            val userId: TextView
                get() {
                    if (_userId == null) {
                        _userId = _view.findViewById(R.id.userid)
                    }

                    return _userId!!
                }

            val userExtension: TextView
                get() {
                    if (_userExtension == null) {
                        _userExtension = _view.findViewById(R.id.userextension)
                    }

                    return _userExtension!!
                }

            val filename: TextView
                get() {
                    if (_filename == null) {
                        _filename = _view.findViewById(R.id.filename)
                    }

                    return _filename!!
                }

            val hash: TextView
                get() {
                    if (_hash == null) {
                        _hash = _view.findViewById(R.id.hash)
                    }

                    return _hash!!
                }
        }
        //</editor-fold>

        override fun areAllItemsEnabled(): Boolean {
            // Returning false makes the ListView ask isEnabled for each position instead of
            // treating all rows as enabled.
            return false
        }

        override fun getPosition(file: CacheFile?): Int {
            return 0
        }

        override fun hasStableIds(): Boolean {
            // False means row ids are treated as positions and are not kept across data changes.
            return false
        }

        /**
         * Replaces the contents. A null or empty list leaves the adapter empty. Exceptions are
         * logged and not rethrown, and the finally block sends one change notification whatever
         * happened.
         */
        fun setData(files: List<CacheFile>?) {
            try {
                clear()
                if (files != null && !files.isEmpty()) {
                    for (file in files) {
                        // clear() ends with notifyDataSetChanged, and in ArrayAdapter that turns
                        // notify-on-change back on. It must be switched off again before the adds,
                        // or each add would refresh the list.
                        setNotifyOnChange(false)
                        add(file)
                    }
                }
            } catch (ex: Exception) {
                Log.e("ImageCacheListFragment", Log.getStackTraceString(ex))
            } finally {
                try {
                    notifyDataSetChanged()
                } catch (ex: Exception) {
                    Log.e("ImageCacheListFragment", Log.getStackTraceString(ex))
                }

            }
        }

        override fun clear() {
            try {
                // Notifications are turned off so super.clear does not send its own; the finally
                // block then sends exactly one, even if clear throws.
                setNotifyOnChange(false)
                super.clear()
            } finally {
                notifyDataSetChanged()
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ret: View
            var h: ImageViewWrapper
            // A recycled convertView is reused, and its ImageViewWrapper is read back from the
            // tag. The cast relies on every recycled view having been inflated here.
            if (convertView == null) {
                ret = weakInflater.inflate(R.layout.cachedimage, parent, false)
                h = ImageViewWrapper(ret)
                ret.tag = h
            } else {
                ret = convertView
                h = convertView.tag as ImageViewWrapper
            }

            val cf = getItem(position)

            if (cf != null) {
                h.hash.text = cf.hash
                h.userId.text = cf.userId.toString() + ""
                h.userExtension.text = cf.userExtension
                h.filename.text = cf.filename
            } else {
                // Blanks the text on a null item so a recycled row does not keep the previous
                // file's values.
                h.hash.text = ""
                h.userId.text = ""
                h.userExtension.text = ""
                h.filename.text = ""
            }

            // The thumbnail is decoded again on every bind. A null item, a missing file or a
            // failed decode all fall back to the profile_small placeholder.
            var bm: Bitmap? = null
            val f = cf?.file
            if (f != null && f.exists()) {
                bm = BitmapUtils.decode(context, f)
            }
            if (bm == null) {
                h.image.setImageResource(R.drawable.profile_small)
            } else {
                h.image.setImageBitmap(bm)
            }

            return ret
        }
    }
    //</editor-fold>

    //<editor-fold desc="ImageLoader">
    // AsyncTaskLoader for getting the files in the disk image cache
    class ImageLoader(context: Context,
                      private val _fragment: ListFragment,
                      private val _adapter: CachedImageAdapter) : AsyncTaskLoader<List<CacheFile>>(context) {
        /**
         * Holds the last delivered result, so onStartLoading can hand it back again without
         * reading the disk.
         */
        private var _images: List<CacheFile>? = null

        //<editor-fold desc="AsyncTaskLoader overrides">
        override fun onStartLoading() {
            // On a restart that already has data, the old list is shown at once. A new background
            // load runs only when there is no data yet or content-changed was flagged.
            if (_images != null) {
                // If we have a cached result already, deliver it
                deliverResult(_images)
            }

            if (_images == null || takeContentChanged()) {
                // If the data has changed (or no data is loaded) start the load
                forceLoad()
            }
        }

        override fun onStopLoading() {
            // Attempt to cancel the current load task, if attempted
            cancelLoad()
        }

        override fun onReset() {
            // Cancels any running load and drops the cached list, so the next start reads the disk
            // again.
            super.onReset()

            // Stop any currently running loaders
            onStopLoading()

            if (_images != null) {
                _images = null
            }
        }

        override fun loadInBackground(): List<CacheFile> {
            val ex = ArrayList<CacheFile>()

            val app = PresentityApplication.instance()
            // Runs on a worker thread. The cast to List<CacheFile> throws ClassCastException if
            // cachedFiles is some other type, and the cache's list is returned as it is.
            val diskCache = DiskImageCache.newCache(app.cacheDir)
            val images = diskCache.cachedFiles as List<CacheFile>
            if (!images.isEmpty()) {
                ex.addAll(images)
            }

            return images
        }

        override fun deliverResult(data: List<CacheFile>?) {
            // The result is stored even when the loader is stopped, so that onStartLoading
            // delivers it later.
            _images = data
            if (isStarted) {
                // If the loader is currently started we can immediately deliver the results
                try {
                    _adapter.setData(_images)

                    // The list should now be shown
                    if (_fragment.isResumed) {
                        // Once the fragment is resumed, the progress indicator changes to the list
                        // with an animation; before that, the list appears without animation.
                        // Failures are logged and do not propagate.
                        _fragment.setListShown(true)
                    } else {
                        _fragment.setListShownNoAnimation(true)
                    }

                } catch (ex: Exception) {
                    Log.e("ImageCacheListFragment", Log.getStackTraceString(ex))
                }

            }
        }
        //</editor-fold>
    }
    //</editor-fold>
}
