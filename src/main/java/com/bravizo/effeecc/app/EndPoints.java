package com.bravizo.effeecc.app;

public class EndPoints {

    /**
     * Every endpoint below is built from this base, so changing it moves them all. The system
     * property effeecc.base_url overrides it.
     */
    public static final String BASE_URL = System.getProperty("effeecc.base_url", "https://api.service.example/API");

    public static final String REGISTRATION = BASE_URL + "/Registrazione";
    public static final String LOGIN = BASE_URL + "/Login";
    public static final String PRODUCT = BASE_URL + "/Prodotto";
    public static final String DEVICE = BASE_URL + "/Dispositivo";
    /**
     * _ID_ is literal text in the URL and must be replaced with the id before use.
     */
    public static final String PRODUCT_STATE = BASE_URL + "/StatoProdottoLineare/_ID_";
    public static final String UPD_PROD_STATE = BASE_URL + "/StatoProdottoRitorno";
    public static final String DELETE_PRODUCT = BASE_URL + "/DisassociaProdotto";
    public static final String RESET_PASSWORD = BASE_URL + "/PasswordDimenticata";

    public static final String VERSION = BASE_URL + "/Versione?codiceTipoModuloProdotto=_ID_";
}
