package com.dalvitro.evorag;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final java.lang.String APPLICATION_ID = "com.dalvitro.evorag";
  public static final java.lang.String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 413;
  public static final java.lang.String VERSION_NAME = "1.0.0-dev.413";
  public static final java.lang.String OIDC_ISSUER = "https://org-auth-dev.example/realms/evo";
  public static final java.lang.String OIDC_CLIENT_ID = "your-oidc-client-id";
  public static final java.lang.String REPORT_URL = "https://dispatch-dev.example/mcp/bugs";
  public static final java.lang.String OIDC_ISSUER_PERSONAL = "https://personal-auth-dev.example/realms/evo";
  public static final java.lang.String PRIVACY_URL_PERSONAL = "https://personal-docs-dev.example/privacy/";
  public static final java.lang.String UPDATE_BASE_URL_PERSONAL = "https://personal-download-dev.example";
  public static final java.lang.String UPDATE_BASE_URL_ORG = "https://org-download-dev.example";
  public static final java.lang.String RAG_API_BASE_URL = "https://org-rag-dev.example";
  public static final java.lang.String RAG_API_BASE_URL_PERSONAL = "https://personal-rag-dev.example";
  public static final java.lang.String PRIVACY_URL_ORG = "https://org-docs-dev.example/privacy/";
}
