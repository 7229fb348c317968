package com.taldaza.store.data

import java.io.IOException

/** يحمل استجابة فاشلة من الموقع: حالة HTTP + كود المشكلة. */
class ApiFailure(val status: Int, val code: String) : IOException("HTTP $status ($code)")
