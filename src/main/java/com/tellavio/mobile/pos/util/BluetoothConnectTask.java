/*
 * Finds and opens a Bluetooth socket to a terminal whose name and address are kept in preferences,
 * and can also download and install an APK. The Integer command given to execute picks the work in
 * runCommand; the search path goes through loadSavedBluetooth and connectBondedDevices, tries
 * bonded devices with connectSocket, and otherwise falls back to startDiscovery, whose receivers
 * collect devices that searchThread polls. Progress and outcomes reach the caller's Handler as
 * messages whose what field is the integer passed to publishProgress. Static flags connected and
 * searchAllowed, plus ParentActivity.bluetoothReady, WelcomeActivity.initialized and
 * stopRequested, are shared between the worker thread, the main thread and the search and download
 * threads, and end their loops.
 */
package com.tellavio.mobile.pos.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.pos.sdk.bluetooth.BluetoothPosConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Raw AsyncTask: parameters are cast to Integer[] in doInBackground, progress values to Integer[]
 * and the result to Boolean.
 */
public class BluetoothConnectTask extends AsyncTask {
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static gate so only one pass over foundDevices runs at a time; every exit from inside a pass
     * sets it back to true before returning.
     */
    static Boolean searchAllowed = true;
    /**
     * Static and so shared by every instance; once true, connectSocket refuses further connections
     * and searchThread stops. Only startDiscovery resets it to false.
     */
    static boolean connected = false;
    String apkUrl;
    String apkName;
    /**
     * Built on the socket after a successful connect; closed and set to null whenever
     * WelcomeActivity.initialized is already true.
     */
    private BluetoothPosConnection posConnection = null;
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Appended to by deviceReceiver on the main thread and read by searchThread; it is never
     * cleared, so a device reported twice appears twice.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList();
    public BluetoothSocket socket = null;
    /**
     * The value doInBackground returns; only the first-time path of connectSocket sets it to true.
     */
    Boolean connectResult = Boolean.valueOf(false);
    public Boolean stopRequested = Boolean.valueOf(false);
    String bluetoothName = null;
    /**
     * A device matches when its trimmed name equals bluetoothName ignoring case or its address
     * equals this value exactly.
     */
    public String bluetoothAddress = "";
    String apkPath = "";

    /**
     * Started on its own thread by downloadApk; streams apkUrl into apkPath in 1 KB chunks and
     * sends a message with what=4 and an int "progress" for every chunk.
     */
    private Runnable downloadTask = new Runnable() {
        public void run() {
            Looper.prepare();
            try {
                URL url = new URL(BluetoothConnectTask.this.apkUrl);
                HttpURLConnection con = (HttpURLConnection) url
                        .openConnection();
                con.connect();
                int fileLength = con.getContentLength();
                InputStream inputStream = con.getInputStream();
                // apkPath is kept in the field because installApk reads it once the stream ends.
                BluetoothConnectTask.this.apkPath = (CommonUtil.getSdcardPath("sampleapp/apk") + "/" + BluetoothConnectTask.this.apkName + ".apk");
                Log.i("BluetoothName", BluetoothConnectTask.this.apkPath);
                FileOutputStream fileOutputStream = new FileOutputStream(
                        new File(BluetoothConnectTask.this.apkPath));
                byte[] buffer = new byte[1024];
                int current = 0;
                // Each pass reads, reports progress, then writes, so the report for the last chunk
                // goes out before its bytes reach the file.
                do {
                    Bundle bundle = new Bundle();
                    Message message = new Message();
                    message.what = 4;
                    int length = inputStream.read(buffer);
                    current = current + length;

                    // The float casts avoid integer division, which would give 0 until the end;
                    // with fileLength 4096 and current 1024, 1024/4096*100 gives 25.
                    int precent = (int) ((float)current / (float)fileLength * 100);

                    System.out.println(precent + "%");
                    bundle.putInt("progress", precent);
                    message.setData(bundle);
                    BluetoothConnectTask.this.handler.sendMessage(message);

                    // read returns -1 at end of stream: progress code 7 is published and the
                    // installer is launched before the loop breaks.
                    if (length <= 0) {
                        BluetoothConnectTask.this
                                .publishProgress(new Integer[]{7});
                        BluetoothConnectTask.this.installApk();
                        break;
                    }
                    fileOutputStream.write(buffer, 0, length);
                    Thread.sleep(10);
                } while (!WelcomeActivity.isBusy);
                fileOutputStream.close();
                inputStream.close();
            } catch (Exception e) {
                BluetoothConnectTask.this.connectResult = Boolean.valueOf(false);
                BluetoothConnectTask.this.publishProgress(new Integer[]{8});
                e.printStackTrace();
            }
        }
    };
    private Handler handler;
    int retryCount = 0;
    /**
     * Created once per task object; a Java Thread can be started only once, so startDiscovery,
     * which starts it, may run at most once per instance.
     */
    public Thread searchThread = new Thread() {
        public void run() {
            Log.i("BluetoothName", "开始循环连接蓝牙");
            // Up to 30 rounds, each ending in a 2 s sleep, so the search gives up after about a
            // minute plus the time spent in connection attempts.
            for (int n = 0; n < 30; n++) {
                Log.i("searchBluetooth", "上锁！");
                // After the discovery-finished broadcast, discovery is cancelled on every round
                // and never restarted; the loop then works only with devices already collected.
                if (BluetoothConnectTask.this.discoveryFinished) {
                    BluetoothConnectTask.this.bluetoothAdapter.cancelDiscovery();
                }
                // Another path may have made the link ready, or setStopped(true) may have been
                // called; receivers are unregistered on every exit from this thread.
                if ((ParentActivity.bluetoothReady)
                        || (BluetoothConnectTask.this.stopRequested)) {
                    Log.i("searchBluetooth", "请求连接蓝牙-----新链接退出----");
                    BluetoothConnectTask.this.unregisterReceivers();
                    return;
                }
                Log.i("BluetoothName", "开始循环连接蓝牙----------" + BluetoothConnectTask.this.foundDevices.size());
                if (BluetoothConnectTask.searchAllowed.booleanValue()) {
                    BluetoothConnectTask.searchAllowed = Boolean.valueOf(false);
                    // Reads foundDevices by index while the main thread may append to it.
                    for (int i = 0; i < BluetoothConnectTask.this.foundDevices.size(); i++) {
                        if ((BluetoothConnectTask.this.foundDevices.get(i) != null) && (BluetoothConnectTask.this.foundDevices.get(i).getName() != null)) {
                            if ((ParentActivity.bluetoothReady) || (BluetoothConnectTask.this.stopRequested)) {
                                Log.i("searchBluetooth", "请求连接蓝牙-----新链接退出----");
                                BluetoothConnectTask.searchAllowed = Boolean.valueOf(true);
                                BluetoothConnectTask.this.unregisterReceivers();
                                return;
                            }
                            // bluetoothName must be non-null here; it comes from the
                            // three-argument constructor or loadSavedBluetooth.
                            if ((BluetoothConnectTask.this.foundDevices.get(i).getName().trim().equalsIgnoreCase(BluetoothConnectTask.this.bluetoothName.trim()))
                                    || (BluetoothConnectTask.this.foundDevices.get(i).getAddress().equals(BluetoothConnectTask.this.bluetoothAddress))) {
                                String pairedAddress = BluetoothConnectTask.this.foundDevices.get(i).getAddress();
                                int connectState = BluetoothConnectTask.this.foundDevices.get(i).getBondState();
                                Log.i("BluetoothName", BluetoothConnectTask.this.bluetoothName + "----" + pairedAddress + "-----connectState-----" + connectState);
                                // BOND_BONDING matches neither case and is skipped; the device is
                                // checked again on the next round.
                                switch (connectState) {
                                    case BluetoothDevice.BOND_NONE:
                                        // Pairing is requested once; needsPairing only becomes
                                        // true again when deviceReceiver sees the bond state fall
                                        // back to BOND_NONE.
                                        if (BluetoothConnectTask.this.needsPairing) {
                                            Log.i("BluetoothName", "-----" + "BOND_NONE" + "-----" + BluetoothConnectTask.this.foundDevices.get(i).getName());
                                            BluetoothConnectTask.this.pairDevice(BluetoothConnectTask.this.foundDevices.get(i).getAddress(), "888888");
                                            BluetoothConnectTask.this.needsPairing = false;
                                            break;
                                        }
                                        break;
                                    case BluetoothDevice.BOND_BONDED:
                                        if (BluetoothConnectTask.this.foundDevices.get(i) != null) {
                                            Log.i("BluetoothName", "---搜索中---正在连接设备------" + BluetoothConnectTask.this.foundDevices.get(i).getName());

                                            if (BluetoothConnectTask.this.connectSocket(BluetoothConnectTask.this.foundDevices.get(i)).booleanValue()) {
                                                BluetoothConnectTask.connected = true;
                                                if (WelcomeActivity.initialized) {
                                                    if (BluetoothConnectTask.this.posConnection != null) {
                                                        BluetoothConnectTask.this.posConnection.disconnect();
                                                        BluetoothConnectTask.this.posConnection.close();
                                                        BluetoothConnectTask.this.posConnection = null;
                                                    }
                                                    Log.i("BluetoothName", "推出了！！！！！！");
                                                }
                                                BluetoothConnectTask.searchAllowed = Boolean.valueOf(true);
                                                BluetoothConnectTask.this.unregisterReceivers();
                                                return;
                                            }
                                        }
                                        break;
                                }
                                // connected may also have been set by the thread that
                                // deviceReceiver starts after bonding completes.
                                if (BluetoothConnectTask.connected) {
                                    BluetoothConnectTask.searchAllowed = Boolean.valueOf(true);
                                    BluetoothConnectTask.this.unregisterReceivers();
                                    return;
                                }
                            }
                        }
                    }
                    // Reopen the gate once a full pass finds nothing, so the next round can scan
                    // again.
                    BluetoothConnectTask.searchAllowed = Boolean.valueOf(true);
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after the sleep so a connection made meanwhile by the receiver's thread
                // ends the loop promptly.
                if (BluetoothConnectTask.connected) {
                    Log.i("searchBluetooth", "请求连接蓝牙~~~解锁---搜索完蓝牙！");
                    BluetoothConnectTask.this.unregisterReceivers();
                    return;
                }
            }
            Log.i("searchBluetooth", "请求连接蓝牙~~~解锁----没搜索到蓝牙！");
            Log.i("BluetoothName", "搜索不到pos机");
            BluetoothConnectTask.this.unregisterReceivers();
            // Only sets this thread's interrupt flag; the thread ends right after publishing code
            // 15.
            Thread.currentThread().interrupt();
            BluetoothConnectTask.this.connectResult = Boolean.valueOf(false);
            BluetoothConnectTask.this.publishProgress(new Integer[]{15});
        }
    };
    /**
     * volatile because discoveryFinishedReceiver writes it on the main thread and searchThread
     * reads it.
     */
    private volatile boolean discoveryFinished;
    private boolean needsPairing = true;

    /**
     * Registered by startDiscovery; records found devices, reacts to bond changes and answers
     * pairing requests.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice foundDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Log.i("BluetoothName", "搜索到蓝牙--" + foundDevice.getName() + "--" + BluetoothConnectTask.this.bluetoothName.trim() + "----" + foundDevice.getAddress().equals(BluetoothConnectTask.this.bluetoothAddress) + "--" + BluetoothConnectTask.this.bluetoothAddress);

                BluetoothConnectTask.this.foundDevices.add(foundDevice);
            } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

                // When a matching device finishes bonding, the connect runs on a new thread
                // because onReceive is on the main thread and socket.connect blocks. connectSocket
                // is synchronized, so this and searchThread never connect at once; the later
                // caller sees connected and gets false.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        BluetoothConnectTask.this.needsPairing = true;
                        Log.i("BluetoothName", "-----onReceive---再次去设置ping-------" + BluetoothConnectTask.this.bluetoothName);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i("BluetoothName", "-----onReceive---连接设备-------" + BluetoothConnectTask.this.bluetoothName);
                        if (((device.getName() != null) && (device.getName().trim().equalsIgnoreCase(BluetoothConnectTask.this.bluetoothName.trim())))
                                || (device.getAddress().equals(BluetoothConnectTask.this.bluetoothAddress)))
                            new Thread() {
                                public void run() {
                                    if (BluetoothConnectTask.this.connectSocket(device).booleanValue())
                                        BluetoothConnectTask.connected = true;
                                }
                            }.start();
                        break;
                }
            }
            // Checked apart from the chain above, so a pairing request is handled regardless of
            // the earlier branches.
            if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                Log.i("BluetoothName", "--REQUEST--onReceive---进入到接收器里了配对---再次去设置ping---");
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                try {
                    // Answers the pairing request by calling createBond on the device through
                    // reflection.
                    BluetoothConnectTask.this.invokeCreateBond(device.getClass(), device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private Context context;
    boolean pairingStarted = false;
    /**
     * Only sets discoveryFinished; searchThread acts on it at the start of its next round.
     */
    public BroadcastReceiver discoveryFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("BluetoothName", "搜索完毕了--------!");
            BluetoothConnectTask.this.discoveryFinished = true;
        }
    };

    /**
     * bluetoothName stays null with this constructor until loadSavedBluetooth fills it.
     */
    public BluetoothConnectTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public BluetoothConnectTask(Context context, Handler handler, String bluetoothName) {
        this.context = context;
        this.handler = handler;
        this.bluetoothName = bluetoothName;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Maps command codes: 0, 1 and 2 clear the result and search; 3 downloads; 4 installs; 5
     * checks the adapter and searches; 6 resets retryCount and tries bonded devices without
     * reading preferences. Any other code does nothing. The returned value covers only work
     * finished on this thread, because discovery and download carry on in other threads.
     */
    protected Boolean runCommand(Integer[] params) {
        switch (params[0].intValue()) {
            case 0:
            case 1:
                restartSearch();
                break;
            case 2:
                restartSearch();
                break;
            case 3:
                downloadApk();
                break;
            case 4:
                installApk();
                break;
            case 5:
                checkAdapterAndSearch();
                break;
            case 6:
                this.retryCount = 0;
                connectBondedDevices();
        }

        return this.connectResult;
    }

    private void restartSearch() {
        this.connectResult = Boolean.valueOf(false);
        checkAdapterAndSearch();
    }

    /**
     * Without mounted external storage no download starts; the toast is posted to the Handler's
     * thread because Toast needs a Looper.
     */
    private void downloadApk() {
        if (CommonUtil.isExternalStorageMounted())
            new Thread(this.downloadTask).start();
        else
            this.handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(BluetoothConnectTask.this.context, R.string.check_sdcard, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Does nothing when the file is absent. FLAG_ACTIVITY_NEW_TASK is required when startActivity
     * is called from a Context that is not an Activity.
     */
    private void installApk() {
        File file = new File(this.apkPath);
        if (file.exists()) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }

    /**
     * With no adapter (no Bluetooth hardware) nothing happens and no message is sent; a disabled
     * adapter yields code 10.
     */
    private void checkAdapterAndSearch() {
        if (this.bluetoothAdapter != null) {
            if (this.bluetoothAdapter.isEnabled()) {
                this.connectResult = Boolean.valueOf(false);
                loadSavedBluetooth();
            } else {
                this.connectResult = false;
                publishProgress(new Integer[]{10});
            }
        }
    }

    /**
     * Reads the saved name and address; an empty name publishes code 12 and stops there, otherwise
     * bonded devices are tried first.
     */
    public synchronized void loadSavedBluetooth() {
        if (PosConstants.preferences == null) {
            PosConstants.preferences = this.context.getSharedPreferences(
                    PosConstants.prefFileName, Context.MODE_PRIVATE);
        }
        this.bluetoothName = PreferenceUtil.getString(PosConstants.bluetoothNameKey);
        this.bluetoothAddress = PreferenceUtil.getString(PosConstants.bluetoothAddressKey);
        System.out.println("bluetoothName==" + this.bluetoothName + "--bluetoothAddress-" + this.bluetoothAddress);
        if (this.bluetoothName.trim().equals("")) {
            Log.i("BluetoothName", "数据库中无蓝牙名称信息");
            this.connectResult = false;
            publishProgress(new Integer[]{12});
        } else {
            this.connectResult = Boolean.valueOf(false);
            connectBondedDevices();
        }
    }

    /**
     * Stops at the first bonded device matching by name or address. On failure it calls itself
     * again while retryCount is below 4: retryCount goes 1, 2, 3, 4 across four calls, giving four
     * connect attempts before discovery starts. No match, or no bonded devices, goes straight to
     * discovery.
     */
    public void connectBondedDevices() {
        this.connectResult = Boolean.valueOf(false);
        Log.i("searchBluetooth", "请求连接蓝牙~~~！！！！");
        Log.i("searchBluetooth", "请求连接蓝牙~~~2222成功");
        Set boundDevices = this.bluetoothAdapter.getBondedDevices();
        if (boundDevices.size() > 0) {
            this.retryCount += 1;
            for (Iterator iterator = boundDevices.iterator(); iterator
                    .hasNext(); ) {
                BluetoothDevice device = (BluetoothDevice) iterator.next();

                device.getName();
                String availableAddress = device.getAddress();
                Log.i("BluetoothName", "boundDevices:" + boundDevices.size());
                Log.i("BluetoothName", "已配对的蓝牙名AND地址--1-:" + this.bluetoothName + "--" + this.bluetoothAddress);
                Log.i("BluetoothName", "已配对的蓝牙名AND地址--2-:" + device.getName() + "--" + availableAddress);

                if (((device.getName() != null) && (device.getName().trim().equalsIgnoreCase(this.bluetoothName.trim()))) || (this.bluetoothAddress.equals(availableAddress))) {
                    Log.i("BluetoothName", "在匹配列表中找到需要的:" + this.bluetoothName + "--" + availableAddress);
                    // A stop request or ready link found here returns without starting discovery.
                    if ((ParentActivity.bluetoothReady) || (this.stopRequested)) {
                        Log.i("searchBluetooth", "请求连接蓝牙-----新链接退出----");
                        return;
                    }
                    if (!connectSocket(device).booleanValue()) {
                        // When WelcomeActivity.initialized is already set, a failure ends the
                        // search without retrying or discovering.
                        if (WelcomeActivity.initialized) {
                            if (this.posConnection != null) {
                                this.posConnection.disconnect();
                                this.posConnection.close();
                                this.posConnection = null;
                            }
                            Log.i("BluetoothName", "推出了！！！！！！");
                            return;
                        }

                        if (this.retryCount < 4) {
                            connectBondedDevices();
                            return;
                        }
                        Log.i("BluetoothName", "没找到匹配的蓝牙" + device.getName() + "--" + availableAddress);
                        // Only sets the interrupt flag of the current worker thread;
                        // startDiscovery still runs next.
                        Thread.currentThread().interrupt();
                        this.connectResult = Boolean.valueOf(false);
                        startDiscovery();
                        Log.i("BluetoothName", "开始搜索蓝牙------");
                    }
                    // Whether the matching device connected or not, no other bonded device is
                    // tried.
                    return;
                }
            }
            startDiscovery();
            Log.i("searchBluetooth", "请求连接蓝牙~~~解锁！");
            return;
        }
        startDiscovery();
    }

    /**
     * Both receivers are registered before discovery starts so no FOUND broadcast is missed;
     * connected is reset so the new search can connect. SCAN_MODE_CHANGED and STATE_CHANGED are
     * delivered but deviceReceiver takes no action on them.
     */
    public void startDiscovery() {
        Log.i("searchBluetooth", "请求连接蓝牙~~~搜索所有蓝牙上锁！");
        Log.i("BluetoothName", "没有配对的蓝牙信息。。。。。。。。");
        IntentFilter intent = new IntentFilter(
                "android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        this.context.registerReceiver(this.discoveryFinishedReceiver, intent);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");

        filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");

        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.context.registerReceiver(this.deviceReceiver, filter);
        this.bluetoothAdapter.startDiscovery();
        connected = false;
        this.searchThread.start();
    }

    /**
     * Called from several exit paths; unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught here. Both are registered together, so a failure
     * on the first means both are already gone.
     */
    private void unregisterReceivers() {
        try {
            this.context.unregisterReceiver(this.discoveryFinishedReceiver);
            this.context.unregisterReceiver(this.deviceReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the public createBond method by name and returns its boolean; throws if it is
     * missing or the call fails.
     */
    public boolean invokeCreateBond(Class btClass, BluetoothDevice btDevice)
            throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return ((Boolean) createBondMethod.invoke(btDevice)).booleanValue();
    }

    /**
     * Cancels discovery, turns the adapter on if needed, then requests bonding, or connects when
     * the device is already bonded. Returns true only when a createBond call completed without
     * throwing; pairingStarted is set in every case.
     */
    public boolean pairDevice(String address, String pin) {
        boolean result = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        Boolean valid = Boolean.valueOf(BluetoothAdapter.checkBluetoothAddress(address));
        // An invalid address is only logged; execution continues to getRemoteDevice.
        if (!valid.booleanValue()) {
            Log.i("BluetoothName", "--蓝牙地址无效--");
        }
        BluetoothDevice btDev = adapter.getRemoteDevice(address);

        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                Log.i("BluetoothName", "--创建ping--");
                invokeCreateBond(btDev.getClass(), btDev);
                result = true;
            } catch (Exception e) {
                Log.i("BluetoothName", "--创建ping失败了");
                e.printStackTrace();
            }
        } else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
            if ((!connected) && (connectSocket(btDev).booleanValue()))
                connected = true;
        } else {
            Log.i("BluetoothName", "--创建ping-222222222222-");
            try {
                invokeCreateBond(btDev.getClass(), btDev);
                result = true;
            } catch (Exception e) {
                Log.i("BluetoothName", "--创建ping失败了2222222");
                e.printStackTrace();
            }
        }
        this.pairingStarted = true;
        return result;
    }

    /**
     * Returns false at once when connected is already set; it never sets connected itself, leaving
     * that to its callers. Cancels discovery first and opens an RFCOMM socket through reflection.
     */
    public synchronized Boolean connectSocket(BluetoothDevice device) {
        if (connected)
            return Boolean.valueOf(false);
        this.socket = null;
        try {
            this.bluetoothAdapter.cancelDiscovery();
            BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
            // Hidden createRfcommSocket(int) API, RFCOMM channel 1
            Method m = dev.getClass().getMethod("createRfcommSocket",
                    new Class[]{Integer.TYPE});
            this.socket = ((BluetoothSocket) m.invoke(dev, new Object[]{Integer.valueOf(1)}));
        } catch (Exception e) {
            Log.i("BluetoothName", "createRfcommSocketToServiceRecord  exception");

            e.printStackTrace();
            return Boolean.valueOf(false);
        }

        try {
            Log.i("BluetoothName", "start connect-----1---");
            // Blocks until the remote side accepts or the attempt fails; a failure is handled in
            // the catch below.
            this.socket.connect();
            this.posConnection = new BluetoothPosConnection(this.socket);
            if (this.posConnection != null)
                if (!WelcomeActivity.initialized) {
                    if (ElecPaymentApplicatoin.getInstance() == null) {
                        Log.i("BluetoothName", "doBindRemoteService-----------");
                    }
                    ElecPaymentApplicatoin.getInstance()
                            .setSdkManager(this.posConnection);
                    // The name is stored upper-cased; matching uses equalsIgnoreCase, so its case
                    // does not matter later.
                    PreferenceUtil.putValue(PosConstants.bluetoothNameKey,
                            this.bluetoothName.toUpperCase());
                    PreferenceUtil.putValue(
                            PosConstants.bluetoothAddressKey,
                            device.getAddress());
                    connectResult = true;
                    // Only sets the calling thread's interrupt flag; execution continues to
                    // publish progress.
                    Thread.currentThread().interrupt();
                    this.publishProgress(new Integer[]{16});
                    Log.i("BluetoothName", "注册接收器");
                } else {
                    if (this.posConnection != null) {
                        this.posConnection.disconnect();
                        this.posConnection.close();
                        this.posConnection = null;
                    }
                    Log.i("BluetoothName", "推出了！！！！！！");
                    return false;
                }
            else {
                this.connectResult = Boolean.valueOf(false);
                this.publishProgress(new Integer[]{15});
            }
            Log.i("BluetoothName", "finish connect");
        } catch (Exception e) {
            Log.i("BluetoothName", "没连接上出错了~~~~~~~~");
            e.printStackTrace();
            try {
                this.socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                return Boolean.valueOf(false);
            }
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * The cast needs the caller to pass an Integer[] to execute; an Object[] holding Integers
     * would throw ClassCastException.
     */
    protected Object doInBackground(Object[] params) {
        return runCommand((Integer[]) params);
    }

    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    /**
     * Runs on the main thread even when publishProgress was called from searchThread or the
     * download thread.
     */
    protected void onProgressUpdate(Object[] values) {
        sendProgressMessage((Integer[]) values);
    }

    /**
     * Only the first value is used, as the message's what field; the message carries no data.
     */
    protected void sendProgressMessage(Integer[] params) {
        super.onProgressUpdate(params);
        Message message = new Message();
        message.what = params[0].intValue();
        this.handler.sendMessage(message);
    }

    /**
     * The Boolean result is not forwarded to the Handler; only progress messages reach it.
     */
    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
    }

    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Read by searchThread before each pass and device, and by connectBondedDevices before
     * connecting; a search already sleeping sees it on its next round.
     */
    public void setStopped(boolean value) {
        this.stopRequested =Boolean.valueOf(value);
        Log.i("searchBluetooth", "设置停止！！！！！");
    }
}
