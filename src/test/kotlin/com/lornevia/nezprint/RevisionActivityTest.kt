/*
 * Drives RevisionActivity through Robolectric as a Xiaomi phone and checks what it shows and does.
 * Each test sets the phone's maker, runs the activity's lifecycle, then changes permissions, power
 * state or settings screens and reads the rebuilt view list through the shared vistas helper.
 */
package com.lornevia.nezprint

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RevisionActivityTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own controller and a
     * fresh activity.
     */
    private val control = Robolectric.buildActivity(RevisionActivity::class.java)
    private val actividad get() = control.get()

    @Before
    fun xiaomi() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        // setup() runs create, start and resume, so the first mostrar() call happens here. The
        // maker must be set before this line, or the screen shows the default phone's list.
        control.setup()
    }

    private fun encabezado() = vistas(actividad)[0].text.toString()
    /**
     * Each call reads the views again, because every mostrar() call replaces them all and older
     * references point to discarded views.
     */
    private fun casilla(titulo: String) = vistas(actividad).first { it is CheckBox && it.text == titulo } as CheckBox
    private fun boton(texto: String) = vistas(actividad).first { it is Button && it.text == texto }

    @Test
    fun muestraLaListaDeLaMarca() {
        assertEquals("NezPrint", actividad.applicationInfo.loadLabel(actividad.packageManager))
        // Six is the length of Xiaomi's list, and nothing is done yet on a fresh app.
        assertEquals("Xiaomi / Redmi / POCO — pasos pendientes: 6", encabezado())
        val titulos = vistas(actividad).filterIsInstance<CheckBox>().map { it.text }
        assertEquals(Revision.pasos(actividad).map { it.titulo }, titulos)
    }

    @Test
    fun alVolverMuestraLoQueElSistemaVerifica() {
        shadowOf(actividad.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(actividad.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(actividad.packageName, true)
        // Pausing and resuming calls onResume again, which rebuilds the screen with the new system
        // state.
        control.pause().resume()
        // The two steps the system can check now count as done, so 6 drops to 4.
        assertTrue(encabezado().endsWith(": 4"))
        for (titulo in listOf("Permitir el aviso fijo de NezPrint", "Batería: sin restricciones")) {
            // Marcada y apagada: el usuario no la puede tocar.
            assertTrue(casilla(titulo).isChecked)
            assertFalse(casilla(titulo).isEnabled)
        }
    }

    @Test
    fun marcarAManoGuardaElPaso() {
        val prefs = actividad.getSharedPreferences("nezprint", Context.MODE_PRIVATE)
        // The click fires the checkbox listener, which saves "paso_cargador" and redraws the
        // screen, so the header count changes at once.
        casilla("Dejarlo conectado al cargador").performClick()
        assertTrue(prefs.getBoolean("paso_cargador", false))
        assertTrue(encabezado().endsWith(": 5"))
        casilla("Dejarlo conectado al cargador").performClick()
        assertFalse(prefs.getBoolean("paso_cargador", true))
        assertTrue(encabezado().endsWith(": 6"))
    }

    @Test
    fun elBotonAbreLaPrimeraPantallaQueExiste() {
        val app = shadowOf(actividad.application)
        boton("Permitir avisos").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.nextStartedActivity.action)

        // From here, only intents with a registered ResolveInfo can start an activity; before
        // this, the notification intent starts without one.
        app.checkActivities(true)
        val detalles = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + actividad.packageName))
        shadowOf(actividad.packageManager).addResolveInfoForIntent(detalles, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Detalles" }
        })
        // The app-details intent is the only one given a ResolveInfo, so it is the screen that
        // opens, and no failure toast appears.
        boton("Abrir Inicio automático").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        assertNull(ShadowToast.getLatestToast())

        shadowOf(actividad.packageManager).removeResolveInfosForIntent(detalles, "com.android.settings")
        boton("Abrir Inicio automático").performClick()
        // With no resolvable screen left, no activity starts and the activity shows its failure
        // toast instead.
        assertNull(app.nextStartedActivity)
        assertEquals("No se pudo abrir esa pantalla", ShadowToast.getTextOfLatestToast())
    }
}
