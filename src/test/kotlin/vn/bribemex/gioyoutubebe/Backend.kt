package vn.bribemex.gioyoutubebe

import android.content.Context
import backendstub.BackendStub
import java.io.File
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

/** The backend stand-in from stubs/, started on a free loopback port with the app's setting pointed at it. */
class Backend {
    val stub = BackendStub(File("stubs"))

    init {
        System.setProperty(RemoteConfig.BACKEND_PROPERTY, "http://127.0.0.1:" + stub.start())
    }

    /** Pairs the device with the seeded code, as MainActivity does. */
    fun pair(context: Context) {
        val r = JSONObject(RemoteConfig.rpc("rpc_device_pair", JSONObject().put("p_code", SEEDED_CODE)))
        RemoteStore.savePairing(context, r.getString("device_id"), r.getString("device_token"))
    }

    fun stop() {
        stub.stop()
        System.clearProperty(RemoteConfig.BACKEND_PROPERTY)
    }

    companion object {
        const val SEEDED_CODE = "246810"
    }
}

/** Runs the main looper until [done] holds, for work that comes back from a background thread. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
    check(done()) { "timed out" }
}
