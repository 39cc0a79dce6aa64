package com.galvetor.android.feature.search.results
