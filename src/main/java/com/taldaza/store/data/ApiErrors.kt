/*
 * Turns a failed response into an ApiFailure and any error into a user-facing message. message
 * checks the problem code from parse first and falls back to the HTTP status. A throwable that is
 * not an ApiFailure, such as a network error, gets the generic connection message.
 */
package com.taldaza.store.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** يترجم استجابة فاشلة من الموقع لخطأ مفهوم، حسب كود المشكلة وحالة HTTP. */
object ApiErrors {

    fun parse(status: Int, body: String): ApiFailure {
        // Invalid JSON, a body that is not an object, a missing code, an array or object value, or
        // a code with spaces or over 80 characters all fall back to an empty code. A numeric code
        // such as 42 yields its text.
        val code = runCatching {
            Json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content
        }.getOrNull()
            // نقبل فقط كوداً بحروف آمنة وبطول معقول.
            ?.takeIf { it.matches(Regex("[a-zA-Z0-9_]{1,80}")) }
            ?: ""
        return ApiFailure(status, code)
    }

    fun message(e: Throwable): String {
        val f = e as? ApiFailure
        when (f?.code) {
            "rate_limited" -> return "بعت طلب قريب. استنى شوية قبل ما تحاول تاني"
            "search_too_broad" -> return "البحث واسع جدًا. اكتب اسم أو اختار قسم"
            "comment_flood", "rest_comment_flood" -> return "بعت طلب قريب. استنى شوية قبل ما تحاول تاني"
            "rest_invalid_author_email", "rest_comment_author_invalid", "rest_comment_author_data_required" ->
                return "راجع اسمك واكتب إيميل صحيح. إعداد الموقع ممكن يشترط الإيميل"
            "rest_comment_closed" -> return "التعليقات مقفولة للمقال ده"
            "rest_comment_login_required" -> return "الموقع طالب تسجيل دخول أو تفعيل إرسال تعليقات الزوار. راجع إعداد الموقع"
            "rest_no_route" -> return "الخاصية محتاجة تفعيل ملف الموقع الجديد"
        }
        // Codes with no branch above land here. For example, ApiFailure(503, "x") gets the
        // try-later message, while status 418 shares the connection message.
        return when (f?.status) {
            401, 403 -> "الموقع رفض صلاحية الطلب. ممكن إعداد الدخول أو الحماية محتاج مراجعة"
            404 -> "الصفحة أو الخاصية مش موجودة على الموقع دلوقتي"
            429 -> "طلبات كتير. استنى شوية وجرب تاني"
            500, 502, 503 -> "الموقع مش قادر ينفذ الطلب دلوقتي. جرّب لاحقًا"
            400 -> "راجع البيانات المطلوبة وحاول تاني"
            else -> "مقدرناش نوصل للموقع. راجع الاتصال وحاول تاني"
        }
    }
}
