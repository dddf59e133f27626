/*
 * Application subclass that adds no behaviour to the Android base class.
 */
package ru.gallavik.app

import android.app.Application

class GallaVikApplication : Application()
