/*
 * Robolectric tests of AppController.initServices with the Pendo and Marketo SDKs. A test caches a
 * UserInfo parsed from JSON through Interactors.cacheManager, calls initServices, and reads back
 * the visitor, account and lead that the SDKs then hold. Before each test the Pendo visitor is
 * cleared and the static Pendo appKey and Marketo instance fields are set to null by reflection,
 * so no state from an earlier test carries over.
 */
package com.fennotra.news.services

import com.fennotra.news.AppController
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.UserInfo
import com.google.gson.Gson
import com.marketo.Marketo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.pendo.io.Pendo

@RunWith(RobolectricTestRunner::class)
class ThirdPartyServicesTest {
    private val app get() = AppController.get()

    private fun cacheUser(json: String) {
        Interactors.cacheManager.userInfo = Gson().fromJson(json, UserInfo::class.java)
    }

    /**
     * Passing null as the receiver works only because these fields are static.
     */
    private fun reset(cls: Class<*>, field: String) =
        cls.getDeclaredField(field).run { isAccessible = true; set(null, null) }

    @Before
    fun clean() {
        Pendo.clearVisitor()
        reset(Pendo::class.java, "appKey")
        reset(Marketo::class.java, "instance")
    }

    // A known cached user starts Pendo with visitor and account data and becomes the Marketo lead
    @Test
    fun knownUserStartsPendoAndMarketo() {
        // The organization id becomes both the Pendo account id and the Marketo organization
        // field, the group id becomes featureGroupId in the visitor data, and every number comes
        // back as a string.
        cacheUser("""{"id":42,"email":"ana@example.com","organization":{"id":7},"group":{"id":3}}""")
        app.initServices()
        assertTrue(Pendo.isInitialized())
        assertEquals("42", Pendo.getVisitorId())
        assertEquals("7", Pendo.getAccountId())
        assertEquals("ana@example.com", Pendo.getVisitorData()["email"])
        assertEquals("3", Pendo.getVisitorData()["featureGroupId"])
        assertEquals("7", Pendo.getAccountData()["id"])
        val marketo = Marketo.getInstance(app)
        assertTrue(marketo.isInitialized())
        assertEquals("voxy general", marketo.pushChannelName)
        assertEquals("ana@example.com", marketo.lead.email)
        assertEquals("7", marketo.lead.getCustomField("organization"))
    }

    // No stored user (id 0) starts Pendo without a visitor and no lead; a known visitor is switched, not restarted
    @Test
    fun anonymousThenSwitchedVisitor() {
        // With no user cached, Pendo starts without a visitor and Marketo starts without a lead.
        app.initServices()
        assertTrue(Pendo.isInitialized())
        assertNull(Pendo.getVisitorId())
        assertNull(Marketo.getInstance(app).lead)
        assertTrue(Marketo.getInstance(app).isInitialized())

        cacheUser("""{"id":5,"email":"bo@example.com","organization":{"id":9}}""")
        app.initServices()
        assertEquals("5", Pendo.getVisitorId())
        cacheUser("""{"id":6,"email":"cy@example.com","organization":{"id":9}}""")
        // Nulling appKey again makes Pendo report not initialized, yet the visitor still switches
        // to 6: a known visitor is changed in place, not by a fresh start.
        reset(Pendo::class.java, "appKey")
        app.initServices()
        assertFalse(Pendo.isInitialized())
        assertEquals("6", Pendo.getVisitorId())
        assertEquals("cy@example.com", Pendo.getVisitorData()["email"])
    }
}
