package com.fendador.scribesdk;

public final class BuildConfig {
}
