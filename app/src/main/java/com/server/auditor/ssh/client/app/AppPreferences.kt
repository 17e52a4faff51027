package com.server.auditor.ssh.client.app

import android.content.SharedPreferences

/** The app's preferences. */
class AppPreferences(preferences: SharedPreferences) : SharedPreferences by preferences
