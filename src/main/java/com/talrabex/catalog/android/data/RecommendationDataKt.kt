package com.talrabex.catalog.android.data
