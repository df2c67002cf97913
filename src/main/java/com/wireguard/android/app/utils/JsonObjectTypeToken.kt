/*
 * Subclasses Gson's TypeToken so its type resolves to JSONObject.
 */
package com.wireguard.android.app.utils

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken: TypeToken<JSONObject>()
