package com.wellafen.app.activities
