package com.example.mdmagent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class PolicyComplianceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        LocalDiagnostics.record(context, "PROV-006", "Android-Einrichtungsphase aufgerufen")
        ProvisioningStore.capture(context, intent)
        setContentView(TextView(context).apply {
            text = "BRIGHTLOOM MDM wird eingerichtet …"
            textSize = 22f
            setPadding(40, 80, 40, 40)
        })
        SyncJobService.scheduleProvisioningFinalize(context)
        setResult(RESULT_OK, Intent())
        finish()
    }
}
