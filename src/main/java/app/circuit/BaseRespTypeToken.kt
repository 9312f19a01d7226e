/*
 * Captures BaseRespModel as a Gson Type for parsing response bodies.
 */
package app.circuit

import com.google.gson.reflect.TypeToken
import com.zenvivo.symevan.net.model.resp.BaseRespModel

class BaseRespTypeToken : TypeToken<BaseRespModel>()
