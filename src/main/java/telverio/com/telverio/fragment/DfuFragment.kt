/*
 * Drives a Bluetooth firmware update from a dialog: it scans for a DFU target whose device ID
 * matches dfuId, connects, discovers services, then streams a firmware file from the app assets.
 * In the peripheral role with the scan argument set, an L300Peripheral is found first and the
 * target ID is derived from its address. Targets are recorded in two SharedPreferences sets before
 * flashing and removed only after success, so an interrupted update is found again later. A
 * five-second timer bounds each scan and then shows a recovery or retry dialog. The connecting,
 * currentDFU and inProgress flags prevent duplicate connections and transfers.
 */
package telverio.com.telverio.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import telverio.com.telverio.R
import telverio.com.telverio.bluetooth.NovusLegacyBLEManager
import telverio.com.telverio.eventBus.MessageEvent
import telverio.com.telverio.model.BNSBodyData
import telverio.com.telverio.model.Enums
import telverio.com.telverio.utill.AppUtil

import com.telverio.epglib.BLEPeripheralScanner
import com.telverio.epglib.DFU.DFUPeripheral
import com.telverio.epglib.EPGLibLogger
import com.telverio.epglib.EPGResult
import com.telverio.epglib.L300.L300Peripheral
import com.telverio.epglib.ScannedPeripheral

import java.io.ByteArrayOutputStream
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus

/**
 * Non-cancelable dialog fragment; arguments must hold a "dfuId" string and may hold "isCentral"
 * (default true) and "scan" (default false).
 */
class DfuFragment : DialogFragment(){
    /**
     * The progress dialog returned from onCreateDialog; the timeout, success and error dialogs
     * dismiss it to end the update screen.
     */
    lateinit var self:AlertDialog
    lateinit var dialogLayout: View
    lateinit var message: TextView
    lateinit var progressBar: ProgressBar
    /**
     * Replaced on every startScan; cancelled when a matching target is found, on timeout and in
     * onStop.
     */
    lateinit var connectionTimer:Timer
    /**
     * Device IDs whose update started in the central role but has not yet succeeded; filled in
     * connectToDfu, emptied in onDFUCompleted and always written back together with
     * failedPeripherals.
     */
    lateinit var failedCentrals:MutableSet<String>
    /**
     * Same as failedCentrals, for the peripheral role.
     */
    lateinit var failedPeripherals:MutableSet<String>
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Pairing dialog created only on the peripheral path of onStart and dismissed in
     * connectToPeripheralEpg once the derived dfuId is known.
     */
    lateinit var peripheralDialog:AlertDialog
    /**
     * Whether advertising was active before connectToDfu stopped it in the peripheral role;
     * advertising is restarted after success only when this is true.
     */
    private var shouldStartAdvertising = false
    /**
     * Finds DFU targets; both of its callbacks feed onScanUpdate.
     */
    private var scanner: BLEPeripheralScanner = BLEPeripheralScanner(arrayOf(DFUPeripheral.DFUServiceUUID))
    /**
     * Finds the peripheral device by service UUID; its discovery callback is
     * connectToPeripheralEpg.
     */
    private var scannerP: BLEPeripheralScanner = BLEPeripheralScanner(arrayOf(ParcelUuid(AppUtil.setUuid("F000"))))
    /**
     * Device ID the DFU scan must match; taken from arguments, replaced by a recorded ID in
     * scanBoth mode or derived from the peripheral's address.
     */
    var dfuId = ""
    /**
     * True from a connect call until its connect or service-discovery callback finishes; scan
     * callbacks ignore matches meanwhile.
     */
    var connecting = false
    /**
     * Role that picks the firmware file, the record set and the dialog texts; in scanBoth mode
     * connectToDfu overwrites it from the set holding the found device.
     */
    private var isCentral = true
    private var epgLabel = ""
    /**
     * Target handed to beginDFU; cleared at each startScan so a new match can be accepted.
     */
    private var currentDFU: DFUPeripheral? = null
    /**
     * Set once connection to a target begins and cleared when the DFU reports completion; while
     * set, onStart does not scan again.
     */
    private var inProgress = false
    /**
     * True when the records hold two or more entries, letting the scan accept any recorded device
     * instead of only dfuId.
     */
    private var scanBoth = false


    companion object {
        /**
         * Name of the preferences file; the other two constants are the keys of the string sets
         * inside it.
         */
        const  val dfuSharedPrefKey = "dfu"
        const  val dfuCentralIdKey = "dfuCentral"
        const  val dfuPeripheralIdKey = "dfuPeripheral"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The cast requires a "dfuId" string in the arguments; a missing value fails here.
        dfuId = arguments?.get("dfuId") as String
        isCentral = arguments?.getBoolean("isCentral",true)!!
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        dialogLayout = inflater.inflate(R.layout.dfu_fragment, null)
        builder.setView(dialogLayout)
        builder.setTitle(R.string.upgrade_in_progress_title)
        dialogLayout.keepScreenOn = true
        message = dialogLayout.findViewById(R.id.dfu_message_text)
        message.setText(R.string.upgrade_in_progress_msg)
        progressBar = dialogLayout.findViewById(R.id.dfu_progressBar)
        // Cancellation is disabled on the builder, the dialog and the fragment so neither back nor
        // an outside tap can close the screen mid-update.
        builder.setCancelable(false)
        self = builder.create()
        self.setCancelable(false)
        self.setCanceledOnTouchOutside (false);
        this.setCancelable(false)
        sharedPreferences = requireActivity().getSharedPreferences(dfuSharedPrefKey,Context.MODE_PRIVATE)
        // Recorded targets from earlier runs; a missing key yields an empty set.
        failedCentrals = sharedPreferences.getStringSet(dfuCentralIdKey, hashSetOf()) as MutableSet<String>
        failedPeripherals= sharedPreferences.getStringSet(dfuPeripheralIdKey, hashSetOf()) as MutableSet<String>

        // scanBoth needs at least two entries in total: {A} and {} gives false, while {A} and {B},
        // or {A, B} and {}, gives true.
        if(failedCentrals.isNotEmpty() && failedPeripherals.isNotEmpty()){
            scanBoth = true
        }else if(failedPeripherals.size > 1 || failedCentrals.size > 1){
            scanBoth = true
        }

        // Routes the library's log lines to standard output.
        EPGLibLogger.delegate = EPGLibLogger.IDelegate { tag, message ->  println("$tag: $message") }
        return self
    }


    override fun onStart() {

        super.onStart()
        // The "scan" argument defaults to false, and arguments must be non-null here.
        var scan = arguments?.getBoolean("scan",false)!!
        // inProgress keeps a restart of the fragment during a transfer from starting any new scan;
        // the pairing path runs only for the peripheral role.
        if(scan && !isCentral && !inProgress){
            Log.d("Peripheral Start","Show dialog...")
            val builder = AlertDialog.Builder(requireContext())
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.image_dialog, null)
            builder.setView(view)

            val messageText = view.findViewById<TextView>(R.id.imageDialogMsgText)
            messageText.text = Html.fromHtml(getString(R.string.upgrade_pairing_mode_tc))

            val messageImage = view.findViewById<ImageView>(R.id.imageDialogImage)
            messageImage.setImageResource(R.drawable.l300go_thigh_frmwrupdt_04_trnspbg)

            view.findViewById<ProgressBar>(R.id.imageDialogProgressBar).visibility = View.VISIBLE

            peripheralDialog = builder.create()
            peripheralDialog.show()
            // connectToPeripheralEpg runs on each discovery update and stops this scan after the
            // first device.
            scannerP.discoveriesUpdatedListener =  BLEPeripheralScanner.IDiscoveriesUpdatedListener(this::connectToPeripheralEpg)
            scannerP.startScan()

        }else if(!inProgress){
            startScan()
        }
    }

    internal fun startScan(){
        currentDFU = null
        // RSSI and discovery updates both run the same matching, so a target already listed is
        // still checked when only its signal changes.
        scanner.rssiUpdatedListener = BLEPeripheralScanner.IRSSIUpdatedListener { sender: BLEPeripheralScanner ->
            onScanUpdate(sender)
        }

        scanner.discoveriesUpdatedListener = BLEPeripheralScanner.IDiscoveriesUpdatedListener { sender ->
            onScanUpdate(sender)
        }
        scanner.startScan()

        // A fresh Timer is needed each time because a cancelled java.util.Timer cannot schedule
        // again.
        connectionTimer = Timer()
        connectionTimer.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so the dialog work is posted to the
                // main looper; the fragment must still be attached then, which the cancel in
                // onStop helps keep.
                Handler(requireActivity().mainLooper).post {
                    Log.d("DfuScan","Timed out scanning")

                    scanner.stopScan()
                    connectionTimer.cancel()
                    connectionTimer.purge()

                    val builder = AlertDialog.Builder(requireContext())
                    builder.setCancelable(false)
                    val inflater = layoutInflater

                    var posText = ""
                    var negText = ""
                    var posButtonFunc: DialogInterface.OnClickListener
                    var negButtonFunc: DialogInterface.OnClickListener? = null
                    val view = inflater.inflate(R.layout.image_dialog, null)
                    builder.setView(view)
                    val messageText = view.findViewById<TextView>(R.id.imageDialogMsgText)
                    val messageImage = view.findViewById<ImageView>(R.id.imageDialogImage)

                    // Disconnects a target only if beginDFU stored one after this scan began.
                    currentDFU?.disconnect()
                    // Three outcomes: with several recorded targets, a generic recovery screen;
                    // with this dfuId recorded, a screen for its role; otherwise a first-attempt
                    // failure offering retry now or later. The first two only rescan.
                    if(scanBoth){
                        builder.setTitle(R.string.recovery_title)

                        messageText.text = Html.fromHtml(getString(R.string.upgrade_recovery))
                        messageImage.setImageResource(R.drawable.l300go_gnrcepg_frmwrupdt_01_whtbg)


                        posText = getString(R.string.continuelabel)

                        posButtonFunc = DialogInterface.OnClickListener { _, _ -> startScan()  }
                    }else if (failedPeripherals.contains(dfuId) || failedCentrals.contains(dfuId) )  {
                        messageImage.setImageResource(R.drawable.l300go_lower_frmwrupdt_04_trnspbg)
                        messageText.text = Html.fromHtml(getString(R.string.upgrade_recovery))

                        // The peripheral-role recovery image and text replace the ones set just
                        // above.
                        if(failedPeripherals.contains(dfuId)) {
                            messageImage.setImageResource(R.drawable.l300go_thigh_frmwrupdt_03_trnspbg)
                            messageText.text = Html.fromHtml(getString(R.string.upgrade_recovery_tc))
                        }
                        builder.setTitle(R.string.epgNotFound)

                        posText = getString(R.string.continuelabel)
                        posButtonFunc = DialogInterface.OnClickListener { _, _ -> startScan()  }
                    }else{
                        if (isCentral) {

                            messageText.text = getString(R.string.dfu_init_failed)
                            messageImage.setImageResource(R.drawable.l300go_lower_frmwrupdt_06_trnspbg)

                            posText = getString(R.string.retry_now)
                            // startDfuPrompt gets the negation of isCentral, so it receives false
                            // here and true in the peripheral branch below.
                            posButtonFunc = DialogInterface.OnClickListener { _, _ ->
                                self.dismiss()
                                (parentFragment as TelverioServiceFragment).startDfuPrompt(!isCentral)
                            }
                            negText = getString(R.string.retry_later)
                            // Only the central role asks the parent to reset the DFU process
                            // before closing.
                            negButtonFunc = DialogInterface.OnClickListener { _, _ ->
                                (parentFragment as TelverioServiceFragment).resetDfuProcess()
                                self.dismiss()
                            }

                        } else {
                            messageText.text = getString(R.string.dfu_init_failed_tc)
                            messageImage.setImageResource(R.drawable.l300go_thigh_frmwrupdt_05_trnspbg)
                            posText = getString(R.string.retry_now)
                            posButtonFunc = DialogInterface.OnClickListener { _, _ ->
                                self.dismiss()
                                (parentFragment as TelverioServiceFragment).startDfuPrompt(!isCentral)
                            }
                            negText = getString(R.string.retry_later)
                            negButtonFunc = DialogInterface.OnClickListener { _, _ -> self.dismiss() }
                        }
                    }


                    builder.setPositiveButton(posText,posButtonFunc)
                    // Only the first-attempt branch sets a negative button.
                    if(negButtonFunc != null){
                        builder.setNegativeButton(negText, negButtonFunc)
                    }


                    val mDialog = builder.create()

                    // The button exists only once the dialog is shown, so its color is set in the
                    // show listener.
                    mDialog.setOnShowListener {
                        val positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        positiveButton.setTextColor(resources.getColor(R.color.green_dark))
                    }
                    mDialog.show()
                }
            }
        }, 5000)
    }

    override fun onStop(){
        super.onStop()

        scanner.stopScan()
        // onStart scans again under a new timer, so this one must not time the stopped scan out.
        if (this::connectionTimer.isInitialized) connectionTimer.cancel()
    }

    /**
     * Update currently scanned devices.
     */
    private fun onScanUpdate(sender: BLEPeripheralScanner) {

        println(sender.discoveries.size)
        // In scanBoth mode any discovery recorded in either set is taken and its ID becomes dfuId;
        // the return skips the exact-ID search below.
        if(scanBoth){
            for(i in 0 until sender.discoveries.size){
                // connecting and currentDFU keep repeated callbacks from starting a second
                // connection while one is under way or a transfer is running.
                if(!connecting){
                    if(currentDFU == null){
                        val value = (sender.discoveries[i] as ScannedPeripheral)
                        if(failedCentrals.contains(value.deviceID) || failedPeripherals.contains(value.deviceID)){
                            connectionTimer.cancel()
                            scanner.stopScan()
                            dfuId = value.deviceID
                            connectToDfu(sender.discoveries[i] as ScannedPeripheral)
                            return

                        }
                    }
                }
            }

        }
        // Otherwise, or when no recorded device is seen, only an exact match on dfuId connects;
        // the timer is cancelled first so the timeout dialog cannot appear.
        for(i in 0 until sender.discoveries.size){
            if  ((sender.discoveries[i] as ScannedPeripheral).deviceID == dfuId){
                if(!connecting){
                    if(currentDFU == null){
                        connectionTimer.cancel()
                        scanner.stopScan()
                        connectToDfu(sender.discoveries[i] as ScannedPeripheral)
                        break
                    }
                }
            }
        }
    }

    /**
     * Connects to the DFU target.
     */
    private fun connectToDfu(device: ScannedPeripheral) {
        // In scanBoth mode the device is already recorded, so only the role is taken from the set
        // that holds it, central first.
        if(scanBoth){
            if(failedCentrals.contains(device.deviceID)){
                isCentral = true
            }else if(failedPeripherals.contains(device.deviceID)){
                isCentral = false
            }
        }else{
            // The ID is recorded before any transfer starts; only a successful onDFUCompleted
            // removes it, so a drop or failure leaves it for recovery next time.
            if (isCentral && (!failedCentrals.contains(dfuId)) ) {
                failedCentrals.add(dfuId)
                // clear() followed by both puts rewrites the whole file with both sets, so the two
                // stored sets stay in step.
                sharedPreferences.edit().clear().putStringSet(dfuCentralIdKey, failedCentrals).putStringSet(dfuPeripheralIdKey, failedPeripherals).apply()


            } else if(!isCentral && (!failedPeripherals.contains(dfuId)) ){
                failedPeripherals.add(dfuId)
                sharedPreferences.edit().clear().putStringSet(dfuCentralIdKey, failedCentrals).putStringSet(dfuPeripheralIdKey, failedPeripherals).apply()
            }
        }

        // The peripheral role stops advertising and disconnects one connected leg network, left
        // taking precedence, before connecting to the target; advertising is restored after
        // success if it had been on.
        if(!isCentral){

            shouldStartAdvertising = NovusLegacyBLEManager.getInstance().isAdvertising
            NovusLegacyBLEManager.getInstance().stopAdvertising(true)
            if(NovusLegacyBLEManager.getInstance().isLegConnected(true)) {
                println("disconnecting left leg")
                NovusLegacyBLEManager.getInstance().getLegNetwork(Enums.LegType.LEFT_LEG).disconnect()
            }else if(NovusLegacyBLEManager.getInstance().isLegConnected(false)){
                println("disconnecting right leg")
                NovusLegacyBLEManager.getInstance().getLegNetwork(Enums.LegType.RIGHT_LEG).disconnect()
            }

            NovusLegacyBLEManager.getInstance().stopAdvertising(true)


        }

        connectionTimer.cancel()
        // purge drops the cancelled task from the timer's queue.
        connectionTimer.purge()

        // Set before connecting, so onStart and the scan callbacks stay idle from here on.
        inProgress = true
        // Attempt to connect to the peripheral
        val peripheral = DFUPeripheral(context, device)
        connecting = true
        peripheral.connect { _, result ->
            if (result.code === EPGResult.ResultCode.SUCCESS) {
                // Success. Discover the peripheral's services
                println("Connected DFU peripheral")
                // The transfer begins only after discovery succeeds; connecting is cleared in both
                // outcomes.
                peripheral.discoverServices { sender, servicesResult ->
                    if (servicesResult.code === EPGResult.ResultCode.SUCCESS) {
                        println("Services discovered")
                        // Succeeded. Set ourselves as the peripheral delegate and begin DFU
                        this.beginDFU(peripheral)
                    } else {
                        println("Error discovering services")
                        sender.disconnect()
                    }
                    connecting = false
                }
            } else {
                println("Failed to connect DFU peripheral")
                connecting = false
            }
        }
    }

    /**
     * Begin the actual DFU process
     */
    private fun beginDFU(dfu: DFUPeripheral) {
        inProgress = true

        // Load the firmware package from bundled assets and perform DFU
        val assets = requireActivity().assets
        // Lists the root of the app assets; the firmware is the first name containing the role's
        // marker, and with no such name the method returns without a transfer.
        val assetList = assets.list("")!!

        var fileEndings = if(!isCentral) "EPGPeripheral" else  "EPGCentral"
        val fileName = assetList.find { it.contains(fileEndings) } ?:""
        if( fileName== ""){
            Log.e("FwUpgrade","Fw file not found")
            return
        }
        val inputStream = requireActivity().assets.open(fileName)
        val byteArrayOutputStream = ByteArrayOutputStream()

        val buffer = ByteArray(0x4000) //16k
        try {
            var length: Int
            // read returns -1 at end of stream; each pass appends only the bytes actually read, so
            // a short last chunk adds no padding.
            while ( inputStream.read(buffer, 0, buffer.size).also { length = it } != -1) {
                byteArrayOutputStream.write(buffer, 0, length)
            }
        } catch (e: Exception) {
            Log.e("FwPages",e.toString())
        }
        val firmware = byteArrayOutputStream.toByteArray()

        // Stored so the error dialog can retry on the same connection; the delegate is set before
        // the transfer starts so its callbacks reach this fragment.
        currentDFU = dfu
        dfu.delegate = dfuDelegate
        dfu.beginDFU(firmware)

    }

    /**
     * DFUPeripheral Delegate implementation for receiving DFU updates
     */
    private val dfuDelegate: DFUPeripheral.IDelegate = object : DFUPeripheral.IDelegate {
        // On success the chip is reset, the ID leaves its role's record and advertising returns if
        // it had been on; on failure the connection is dropped and the record kept, so the next
        // run takes the recovery path.
        override fun onDFUCompleted(sender: DFUPeripheral?, success: Boolean?, message: String?) {
            if (success!!) {
                println("DFU succeeded!")
                sender?.resetChip()

                if(isCentral){
                    failedCentrals.remove(dfuId)
                    sharedPreferences.edit().clear().putStringSet(dfuCentralIdKey, failedCentrals).putStringSet(dfuPeripheralIdKey, failedPeripherals).apply()


                } else{
                    failedPeripherals.remove(dfuId)
                    sharedPreferences.edit().clear().putStringSet(dfuCentralIdKey, failedCentrals).putStringSet(dfuPeripheralIdKey, failedPeripherals).apply()
                }
                if(shouldStartAdvertising) {
                    NovusLegacyBLEManager.getInstance().startAdvertising(false)
                }
                inProgress = false
                showSuccessDialog()

            } else {
                println("DFU failed: ${message!!}")
                sender?.disconnect()
                inProgress = false

                showErrorDialog()
            }
        }

        override fun onDFUStatusUpdate(sender: DFUPeripheral?, message: String?, progress: Double) {
            println("DFU progress: ${progress}")
            // Progress is truncated toward zero, so 42.9 shows as 42.
            progressBar.progress = progress.toInt()

        }
    }

    private fun showSuccessDialog(){
        val builder = AlertDialog.Builder(requireContext())
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.image_dialog, null)
        builder.setView(view)
        builder.setCancelable(false)
        builder.setTitle(R.string.upgrade_complete_title)

        val messageText = view.findViewById<TextView>(R.id.imageDialogMsgText)
        messageText.text = Html.fromHtml(getString(R.string.upgrade_complete_msg))

        val messageImage = view.findViewById<ImageView>(R.id.imageDialogImage)
        messageImage.setImageResource(R.drawable.l300go_lower_frmwrupdt_07_trnspbg)
        if(!isCentral){
            messageImage.setImageResource(R.drawable.l300go_thigh_frmwrupdt_06_trnspbg)
            messageText.text = Html.fromHtml(getString(R.string.upgrade_complete_tc_msg))
        }

        // OK ends the DFU flow in the parent and closes both dialogs; for the peripheral role it
        // then checks both legs and, if either needs a lower EPG firmware update, posts an
        // EPG_FW_UPDATE_REQ event.
        builder.setPositiveButton(R.string.ok) { dialog, _->
            (parentFragment as TelverioServiceFragment).resetDfuProcess()
            self.dismiss()
            dialog.dismiss()
            if(!isCentral){
                val bodyData = BNSBodyData.getSingleton()
                if(bodyData?.checkForLowerEPGFirmwareUpdate(Enums.LegType.LEFT_LEG)!! || bodyData?.checkForLowerEPGFirmwareUpdate(Enums.LegType.RIGHT_LEG)!!){
                    Log.d("BNSEpgData","update required")
                    EventBus.getDefault().post(MessageEvent("EPG_FW_UPDATE_REQ","false "))
                }
            }

        }
        val mDialog = builder.create()

        mDialog.setOnShowListener {
            val positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(resources.getColor(R.color.green_dark))
        }
        mDialog.show()
    }
    private fun showErrorDialog(){
        val builder = AlertDialog.Builder(requireContext())


        builder.setCancelable(false)
        builder.setMessage(getString(R.string.upgrade_failed_msg))

        // Retry reuses the stored target while it is still connected, re-reading the firmware and
        // restarting the transfer; otherwise it disconnects and rescans, and startScan clears
        // currentDFU.
        builder.setPositiveButton(R.string.retry_now) { dialog, _-> run {
                println("retry: ${currentDFU == null} - ${currentDFU?.connected()}")


                if (currentDFU != null && currentDFU!!.connected()) {

                    beginDFU(currentDFU!!)
                    progressBar.progress = 0
                    dialog.dismiss()
                } else {
                    currentDFU?.disconnect()
                    startScan()
                    progressBar.progress = 0
                    dialog.dismiss()

                }
            }
        }
        // Later closes the progress dialog without resetting the parent; the ID stays recorded.
        builder.setNegativeButton(R.string.retry_later) { dialog, _->
            dialog.dismiss()
            self.dismiss()
        }
        val mDialog = builder.create()

        mDialog.setOnShowListener {
            val positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(resources.getColor(R.color.green_dark))
        }
        mDialog.show()
    }

    /**
     * Only the first discovery is used; the scan was filtered by service UUID alone.
     */
    private fun connectToPeripheralEpg(sender: BLEPeripheralScanner){
        if( sender.discoveries.size > 0) {
            scannerP.stopScan()
            Log.d("PeripheralScan", (sender.discoveries[0] as ScannedPeripheral).deviceID)

            // The callback can run after the fragment is detached, and requireContext would throw
            // then.
            if (!isAdded) {
                Log.e("DFU","Fragment is not attached to a context")
                return

            }

            val peripheral =
                L300Peripheral(requireContext(), sender.discoveries[0] as ScannedPeripheral)

            connecting = true
            peripheral.connect { _, result ->
                if (result.code === EPGResult.ResultCode.SUCCESS) {
                    // Connected. Discover the peripheral's services.
                    Log.d("PeripheralConnection", "success")

                    peripheral.discoverServices() { servicesSender, servicesResult->
                        if(servicesResult.code === EPGResult.ResultCode.SUCCESS){
                            println("Services discovered")
                            peripheral.writeToCentralDataCharacteristic(byteArrayOf (0,0,8,0,0,-47))
                            // The DFU target advertises with the peripheral's address plus one in the last byte
                            var idString = peripheral.device.address
                            // The DFU target advertises under the peripheral's Bluetooth address
                            // with the last byte raised by one, wrapping after FF. Take the last
                            // two hex characters, parse them, add one and re-format; for example
                            // "AA:BB:CC:DD:EE:0E" gives 0x0E + 1 = 15, which becomes "0F" and then
                            // "AA:BB:CC:DD:EE:0F".
                            val idLastByte = idString.substring(idString.lastIndex - 1, idString.count())
                            // Masking with 0xFF wraps the top value: 0xFF + 1 = 0x100 becomes 0,
                            // which prints as "0".
                            val idLastByteInINT: Int = (Integer.parseInt(idLastByte, 16) + 1) and 0xFF
                            var idLastByteInHEX: String = Integer.toHexString(idLastByteInINT).uppercase()
                            // toHexString drops the leading zero, so values up to 0x0F are padded:
                            // 0 becomes "00" and 0x0A becomes "0A".
                            if (idLastByteInINT <= 0x0F) {
                                idLastByteInHEX = "0$idLastByteInHEX"
                            }
                             // Keeps everything but the last two characters, so
                             // "AA:BB:CC:DD:EE:FF" yields "AA:BB:CC:DD:EE:00".
                             dfuId = idString.substring(0,idString.count() - 2) + idLastByteInHEX

                            // Pairing is done; startScan now looks for the DFU target under the
                            // new dfuId with its own timeout.
                            peripheralDialog.dismiss()
                            startScan()
                        } else{
                            println("Error discovering services")
                            servicesSender.disconnect()
                        }
                        connecting = false
                    }



                } else {
                    // Failed to connect.
                    Log.d("PeripheralConnection", "failure")
                    connecting = false
                }
            }
        }
    }


}
