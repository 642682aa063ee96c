/*
 * Shows one page of a flight dashboard. The fragment inflates the layout resource and page index
 * passed in its arguments, looks up whichever views that layout contains, and forwards taps to the
 * hosting activity through DashHost. Every display slot is fed by a flow from the activity-scoped
 * DashViewModel, so all pages show the same state. Text, and on page 0 the compass ring and
 * start/stop button, is resized to fit the available height. Scaling runs after the first measure,
 * on resume and on each scaleTick. Instances must come from create so both arguments exist.
 */
package it.nwp.igclogger

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Una pagina della dashboard (layout + slot dati dal [DashViewModel] condiviso).
 */
class DashFragment : Fragment() {

    /**
     * Scoped to the activity, so every page instance shares one view model and the same flows.
     */
    private val vm: DashViewModel by activityViewModels()
    /**
     * Null when the activity does not implement DashHost; every tap then does nothing and
     * applyScale falls back to a user scale of 100%.
     */
    private val host: DashHost? get() = activity as? DashHost

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Read here because bind and applyScale branch on it; requireArguments throws if the
        // fragment was not built through create.
        page = requireArguments().getInt(ARG_PAGE)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order matters: wire and observe read the fields that bind fills. Ids missing from
        // this page's layout leave their field null, so every later access is null-safe.
        bind(view); wire(); observe()
        // La scala richiede il layout misurato: applicata dopo la prima misura.
        view.post { applyScale() }
    }

    override fun onResume() {
        super.onResume()
        // Ri-applica la scala allo stato corrente.
        applyScale()
    }

    /**
     * Caches the views of the current layout; a field stays null when this page's layout lacks
     * that id.
     */
    private fun bind(root: View) {
        tvAltitude = root.findViewById(R.id.tvAltitude)
        tvAltDesc = root.findViewById(R.id.tvAltDesc)
        tvVario = root.findViewById(R.id.tvVario)
        tvSpeed = root.findViewById(R.id.tvSpeed)
        tvHeading = root.findViewById(R.id.tvHeading)
        compassRing = root.findViewById(R.id.compassRing)
        tvCompass = root.findViewById(R.id.tvCompass)
        tvCompassDesc = root.findViewById(R.id.tvCompassDesc)
        tvTimer = root.findViewById(R.id.tvTimer)
        tvClock = root.findViewById(R.id.tvClock)
        tvDistance = root.findViewById(R.id.tvDistance)
        tvEff = root.findViewById(R.id.tvEff)
        tvDistLand = root.findViewById(R.id.tvDistLand)
        tvDeltaH = root.findViewById(R.id.tvDeltaH)
        tvMargin = root.findViewById(R.id.tvMargin)
        tvMarginH = root.findViewById(R.id.tvMarginH)
        tvLandInfo = root.findViewById(R.id.tvLandInfo)
        landBtns = root.findViewById(R.id.landBtns)
        marginBox = root.findViewById(R.id.marginBox)
        btnToggle = root.findViewById(R.id.btnToggle)
        btnShare = root.findViewById(R.id.btnShare)
        btnOpenLast = root.findViewById(R.id.btnOpenLast)
        tvStatus = root.findViewById(R.id.tvStatus)
        tvSat = root.findViewById(R.id.tvSat)
        calOverlay = root.findViewById(R.id.calOverlay)
        calFig8 = root.findViewById(R.id.calFig8)
        calBar = root.findViewById(R.id.calBar)
        tvCalInstr = root.findViewById(R.id.tvCalInstr)
        tvCalPct = root.findViewById(R.id.tvCalPct)

        // Dot di pagina, topBar, satelliti e status nascosti in tutte le pagine;
        // le ref di tvSat/tvStatus vengono azzerate.
        root.findViewById<View?>(R.id.pageDots)?.visibility = View.GONE
        root.findViewById<View?>(R.id.topBar)?.visibility = View.GONE
        root.findViewById<View?>(R.id.tvSat)?.visibility = View.GONE
        root.findViewById<View?>(R.id.tvStatus)?.visibility = View.GONE
        // With both refs null, the sat and status flows and the status tap listener have no effect
        // on any page.
        tvSat = null; tvStatus = null
        // Pagina 2: niente quadrante della rotta.
        if (page == 2) root.findViewById<View?>(R.id.quadHdg)?.visibility = View.GONE
    }

    /**
     * The host is read once; buttons without a field are looked up again through the fragment's
     * view.
     */
    private fun wire() {
        val h = host
        btnToggle?.setOnClickListener { h?.onToggle() }
        view?.findViewById<View?>(R.id.btnSetup)?.setOnClickListener { h?.openSetup() }
        view?.findViewById<View?>(R.id.btnFiles)?.setOnClickListener { h?.openFiles() }
        btnShare?.setOnClickListener { h?.onShare() }
        btnOpenLast?.setOnClickListener { h?.onOpenLast() }
        tvStatus?.setOnClickListener { h?.onStatusTap() }
        val openCal = View.OnClickListener { h?.onCompassTap() }
        tvCompass?.setOnClickListener(openCal)
        tvCompassDesc?.setOnClickListener(openCal)
        view?.findViewById<View?>(R.id.btnRecLandList)?.setOnClickListener { h?.onLandList() }
        view?.findViewById<View?>(R.id.btnRecLandGps)?.setOnClickListener { h?.onLandGps() }
        view?.findViewById<View?>(R.id.btnRecLandMap)?.setOnClickListener { h?.onLandMap() }
        // tap sulle info di atterraggio = apre la mappa
        tvLandInfo?.setOnClickListener { h?.onLandMap() }
        view?.findViewById<View?>(R.id.btnCalClose)?.setOnClickListener { h?.onCalClose() }
        // assorbe i tap sotto durante la calibrazione
        calOverlay?.setOnClickListener { }
    }

    /**
     * Each collection runs in the view lifecycle scope and is active only while the view is at
     * least STARTED. It is cancelled on stop, restarted on start, and ends when the view is
     * destroyed.
     */
    private fun observe() {
        val s = viewLifecycleOwner.lifecycleScope
        fun <T> Flow<T>.collectOnStart(action: (T) -> Unit) = s.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collect { action(it) }
            }
        }
        vm.alt.collectOnStart { tvAltitude?.text = it }
        vm.altDesc.collectOnStart { tvAltDesc?.text = it }
        // Tap su alt/desc: cambia la sorgente dell'altitudine
        val toggleAlt = View.OnClickListener { (activity as? MainActivity)?.toggleAltSource() }
        tvAltitude?.setOnClickListener(toggleAlt); tvAltDesc?.setOnClickListener(toggleAlt)
        vm.vario.collectOnStart { tvVario?.text = it }
        vm.speed.collectOnStart { tvSpeed?.text = it }
        vm.heading.collectOnStart { tvHeading?.text = it }
        vm.azimuth.collectOnStart { compassRing?.setHeading(it) }
        vm.compassText.collectOnStart { tvCompass?.text = it }
        // Marks the compass ring as uncalibrated when ok is false, and switches both compass texts
        // between their normal colours and amber.
        vm.compassOk.collectOnStart { ok ->
            compassRing?.setUncalibrated(!ok)
            // colore del testo: primario quando tarata, ambra se da tarare
            val amber = 0xFFFFB300.toInt()
            tvCompass?.setTextColor(
                if (ok) ContextCompat.getColor(requireContext(), R.color.text_primary) else amber)
            // descrizione normale quando tarata, avviso in ambra se da tarare
            if (ok) {
                tvCompassDesc?.setText(R.string.desc_compass)
                tvCompassDesc?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.text_secondary))
            } else {
                tvCompassDesc?.setText(R.string.cmp_cal_warn)
                tvCompassDesc?.setTextColor(amber)
            }
        }

        vm.timer.collectOnStart { tvTimer?.text = it }
        vm.clock.collectOnStart { tvClock?.text = it }
        vm.distance.collectOnStart { tvDistance?.text = it }
        vm.eff.collectOnStart { tvEff?.text = it }
        vm.distLand.collectOnStart { tvDistLand?.text = it }
        vm.deltaH.collectOnStart { tvDeltaH?.text = it }
        vm.margin.collectOnStart { tvMargin?.text = it }
        // A colour of 0 leaves the previous text colour in place, so the view model can emit 0 to
        // mean no change.
        vm.marginColor.collectOnStart { c -> if (c != 0) tvMargin?.setTextColor(c) }
        vm.marginH.collectOnStart { tvMarginH?.text = it }
        vm.marginHColor.collectOnStart { c -> if (c != 0) tvMarginH?.setTextColor(c) }
        vm.landInfo.collectOnStart { tvLandInfo?.text = it }
        vm.sat.collectOnStart { tvSat?.text = it }

        // While recording, the button reads stop and is activated, the landing buttons are hidden
        // and the margin box is shown; when idle, the reverse.
        vm.recording.collectOnStart { rec ->
            btnToggle?.setText(if (rec) R.string.btn_stop else R.string.btn_start)
            btnToggle?.isActivated = rec
            landBtns?.visibility = if (rec) View.GONE else View.VISIBLE
            marginBox?.visibility = if (rec) View.VISIBLE else View.GONE
        }
        vm.statusText.collectOnStart { tvStatus?.text = it }
        vm.statusVisible.collectOnStart {
            // INVISIBLE rather than GONE keeps the status space reserved, so the layout does not
            // jump.
            tvStatus?.visibility = if (it) View.VISIBLE else View.INVISIBLE }
        vm.shareVisible.collectOnStart { vis ->
            val v = if (vis) View.VISIBLE else View.INVISIBLE
            btnShare?.visibility = v; btnOpenLast?.visibility = v }

        vm.calVisible.collectOnStart { vis ->
            calOverlay?.visibility = if (vis) View.VISIBLE else View.GONE
            // The figure-eight animation runs only while the overlay is shown.
            if (vis) calFig8?.start() else calFig8?.stop()
        }
        vm.calProgress.collectOnStart { p ->
            calBar?.progress = p
            tvCalPct?.text = "$p%"
            // colore della barra secondo l'avanzamento: rosso, ambra, verde chiaro, verde
            val c = when {
                p >= 100 -> 0xFF34C759.toInt()
                p >= 80 -> 0xFF8BC34A.toInt()
                p >= 50 -> 0xFFFFB300.toInt()
                else -> 0xFFE53935.toInt()
            }
            calBar?.progressTintList = ColorStateList.valueOf(c)
        }
        vm.calInstr.collectOnStart { tvCalInstr?.text = it }
        // Lets the view model ask for a rescale, for example after a per-page scale preference
        // changes.
        vm.scaleTick.collectOnStart { applyScale() }
    }

    /**
     * Adatta il contenuto all'altezza disponibile: scala i testi e, in pagina 0,
     * il rosone e il pulsante di avvio/stop.
     */
    private fun applyScale() {
        // Returns silently if there is no view, no topBar, or the root has not been measured yet;
        // the post in onViewCreated and onResume retry later.
        val root = view as? ViewGroup ?: return
        // Altezza reale disponibile, sottratta della topBar.
        val topBar = root.findViewById<View?>(R.id.topBar) ?: return
        // Aspetta la misura.
        if (root.height <= 0) return
        val dens = resources.displayMetrics.density
        val availH = root.height - topBar.height
        if (availH <= 0) return
        val userScale = (host?.pageScalePct(page) ?: 100) / 100f
        // user scale = preferenza per-pagina
        val s = availH / (REF_H * dens)
        // The clamp keeps the height factor between 0.65 and 1, so only the user preference can
        // enlarge. In the first example, a 110% preference gives f ≈ 0.978; in the second, the
        // clamped 0.65 becomes f = 0.715.
        val f = s.coerceIn(0.65f, 1.0f) * userScale
        scale(root, f)
        // Needed so the changed layout params and text sizes take effect.
        root.requestLayout()
    }

    /** Percorre l'albero scalando i testi non auto-size; layout controlli solo pagina 0. */
    private fun scale(v: ViewGroup, k: Float) {
        for (i in 0 until v.childCount) {
            val c = v.getChildAt(i)
            scaleOne(c, k)
            if (c is ViewGroup) scale(c, k)
        }
    }

    /**
     * Scala dalla size base salvata nei tag al primo passaggio, così le proporzioni
     * si conservano; in pagina 0 scala anche dimensioni e translationY di rosone e
     * pulsante di avvio/stop.
     */
    private fun scaleOne(v: View, k: Float) {
        if (v is TextView) {
            val autoSized = TextViewCompat.getAutoSizeTextType(v) !=
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            if (!autoSized) {
                // The base size is stored on the first pass, so repeated calls never compound. A
                // 40 px text scaled by 0.8 becomes 32 px, and a later call with 0.9 gives 36 px,
                // not 28.8 px.
                val t = v.getTag(R.id.tag_base_text) as? Float
                    ?: v.textSize.also { v.setTag(R.id.tag_base_text, it) }
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, t * k)
            }
        }
        // Only on page 0, and only for the ring and the start/stop button, are the box size and
        // vertical offset scaled too.
        if (page == 0 && (v.id == R.id.compassRing || v.id == R.id.btnToggle)) {
            val lp = v.layoutParams
            val lw = v.getTag(R.id.tag_base_w) as? Int
                ?: lp.width.also { v.setTag(R.id.tag_base_w, it) }
            val lh = v.getTag(R.id.tag_base_h) as? Int
                ?: lp.height.also { v.setTag(R.id.tag_base_h, it) }
            // The positive check leaves MATCH_PARENT and WRAP_CONTENT, both negative constants,
            // untouched; only fixed pixel sizes are scaled.
            if (lw > 0) lp.width = (lw * k).toInt()
            if (lh > 0) lp.height = (lh * k).toInt()
            v.layoutParams = lp
            // As with text size, the original translationY is kept in a tag so the offset scales
            // from its base each time.
            val bty = v.getTag(R.id.tag_base_ty) as? Float
                ?: v.translationY.also { v.setTag(R.id.tag_base_ty, it) }
            v.translationY = bty * k
        }
    }

    companion object {
        private const val ARG_LAYOUT = "layout"
        private const val ARG_PAGE = "page"

        // Altezza di riferimento in dp.
        private const val REF_H = 600f

        /**
         * Builds a page with both required arguments; onCreateView reads them back with
         * requireArguments.
         */
        fun create(layoutRes: Int, page: Int): DashFragment =
            DashFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_LAYOUT, layoutRes); putInt(ARG_PAGE, page)
                }
            }
    }

    /**
     * Stays 0 until onCreateView reads the page argument; the field refs below are filled by bind.
     */
    private var page = 0
    private var tvAltitude: TextView? = null
    private var tvAltDesc: TextView? = null
    private var tvVario: TextView? = null
    private var tvSpeed: TextView? = null
    private var tvHeading: TextView? = null
    private var compassRing: CompassRingView? = null
    private var tvCompass: TextView? = null
    private var tvCompassDesc: TextView? = null
    private var tvTimer: TextView? = null
    private var tvClock: TextView? = null
    private var tvDistance: TextView? = null
    private var tvEff: TextView? = null
    private var tvDistLand: TextView? = null
    private var tvDeltaH: TextView? = null
    private var tvMargin: TextView? = null
    private var tvMarginH: TextView? = null
    private var tvLandInfo: TextView? = null
    private var tvSat: TextView? = null
    private var landBtns: View? = null
    private var marginBox: View? = null
    private var btnToggle: TextView? = null
    private var btnShare: View? = null
    private var btnOpenLast: View? = null
    private var tvStatus: TextView? = null
    private var calOverlay: View? = null
    private var calFig8: Figure8View? = null
    private var calBar: ProgressBar? = null
    private var tvCalInstr: TextView? = null
    private var tvCalPct: TextView? = null
}
