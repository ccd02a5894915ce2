/*
 * Checks Revision's pure logic with no activity involved. It covers which maker and brand map to
 * which key and display name, and which step keys each maker gets in order. It also covers how the
 * two system checks and the saved step flags become "done".
 */
package com.lornevia.nezprint

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RevisionTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Sets both maker and brand, since some cases depend on one and some on the other.
     */
    private fun telefono(fabricante: String, marca: String) {
        ShadowBuild.setManufacturer(fabricante)
        ShadowBuild.setBrand(marca)
    }

    @Test
    fun marcaYNombreSiguenFabricanteYMarca() {
        // Each case holds maker, brand and the expected key and name. HUAWEI with brand HONOR
        // gives "honor", so the brand can override the maker. An unknown maker gives "otra", with
        // the maker string as the name.
        val casos = listOf(
            Triple("Xiaomi", "POCO", "xiaomi" to "Xiaomi / Redmi / POCO"),
            Triple("HUAWEI", "HONOR", "honor" to "Honor"),
            Triple("HUAWEI", "HUAWEI", "huawei" to "Huawei"),
            Triple("samsung", "samsung", "samsung" to "Samsung"),
            Triple("OnePlus", "OnePlus", "oppo" to "Oppo / Realme / OnePlus"),
            Triple("vivo", "iQOO", "vivo" to "Vivo"),
            Triple("LENOVO", "lenovo", "motorola" to "Motorola"),
            Triple("Fairphone", "FP5", "otra" to "Fairphone"),
        )
        for ((fabricante, marca, esperado) in casos) {
            telefono(fabricante, marca)
            // The maker is the failure message, so a failing case can be identified.
            assertEquals(fabricante, esperado, Revision.marca() to Revision.nombreMarca())
        }
    }

    @Test
    fun pasosPorMarcaEnOrden() {
        val casos = mapOf(
            "Xiaomi" to listOf("notif", "bateria", "xiaomi_auto", "xiaomi_ahorro", "recientes", "cargador"),
            "OPPO" to listOf("notif", "bateria", "oppo_auto", "recientes", "cargador"),
            "HUAWEI" to listOf("notif", "bateria", "hw_inicio", "recientes", "cargador"),
            "HONOR" to listOf("notif", "bateria", "hw_inicio", "recientes", "cargador"),
            "samsung" to listOf("notif", "bateria", "samsung_nunca", "samsung_app", "cargador"),
            "vivo" to listOf("notif", "bateria", "vivo_fondo", "cargador"),
            "motorola" to listOf("notif", "bateria", "otra_app", "cargador"),
        )
        // Every list starts with "notif" and "bateria" and ends with "cargador". Only the
        // maker-specific middle steps vary.
        for ((marca, claves) in casos) {
            telefono(marca, marca)
            assertEquals(marca, claves, Revision.pasos(app).map { it.clave })
        }
        // Honor abre primero su propio administrador, y después los de Huawei.
        telefono("HUAWEI", "HONOR")
        // Only the first two intents are compared, so whatever comes after them is not checked.
        val inicio = Revision.pasos(app).first { it.clave == "hw_inicio" }.abrir.map { it.component?.packageName }
        assertEquals(listOf("com.hihonor.systemmanager", "com.huawei.systemmanager"), inicio.take(2))
    }

    @Test
    fun notificacionesPidenPermisoYAvisosActivos() {
        // A fresh app has no POST_NOTIFICATIONS grant, so the check fails. The permission alone is
        // not enough either while notifications are switched off.
        assertFalse(Revision.notificacionesOk(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val avisos = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        avisos.setNotificationsEnabled(false)
        assertFalse(Revision.notificacionesOk(app))
        avisos.setNotificationsEnabled(true)
        assertTrue(Revision.notificacionesOk(app))
    }

    @Test
    fun bateriaSigueLaExencionDelSistema() {
        assertFalse(Revision.bateriaOk(app))
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(Revision.bateriaOk(app))
    }

    @Test
    fun hechoLeeLaMarcaGuardadaDelPaso() {
        // The default phone's list also ends with "cargador", so last() picks that step.
        val cargador = Revision.pasos(app).last()
        assertFalse(Revision.hecho(app, cargador))
        // commit() writes synchronously, so hecho reads the new value right away.
        app.getSharedPreferences("nezprint", Context.MODE_PRIVATE).edit().putBoolean("paso_cargador", true).commit()
        assertTrue(Revision.hecho(app, cargador))
    }
}
