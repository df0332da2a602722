package com.quaneza.atelierpresto.ui
