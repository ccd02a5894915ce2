/*
 * Arranque de NezPrint: Robolectric hace de teléfono. Abre RevisionActivity como un teléfono de la
 * marca dada en -Dmarca=... e imprime la pantalla en texto. No se llama *Test para que una corrida
 * normal de las pruebas no lo tome.
 */
package com.lornevia.nezprint

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Las vistas de la pantalla en orden: el encabezado y, por paso, casilla, explicación y botón. */
fun vistas(actividad: Activity): List<TextView> {
    val contenido = actividad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
    val lista = contenido.getChildAt(0) as ViewGroup
    return (0 until lista.childCount).map { lista.getChildAt(it) as TextView }
}

@RunWith(RobolectricTestRunner::class)
class Lanzador {

    @Test
    fun arrancar() {
        val marca = System.getProperty("marca", "robolectric")
        ShadowBuild.setManufacturer(marca)
        ShadowBuild.setBrand(marca)
        val actividad = Robolectric.buildActivity(RevisionActivity::class.java).setup().get()
        vistas(actividad).forEachIndexed { i, v ->
            println(when {
                v is CheckBox -> (if (v.isChecked) "\n[x] " else "\n[ ] ") + v.text
                v is Button -> "    [" + v.text + "]"
                i == 0 -> v.text
                else -> "    " + v.text
            })
        }
    }
}
