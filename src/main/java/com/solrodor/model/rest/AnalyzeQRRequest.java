package com.solrodor.model.rest;

/**
 * Body of the QR call: {"code": "..."}.
 */
public class AnalyzeQRRequest {
    private String code;

    public AnalyzeQRRequest(String code) {
        this.code = code;
    }
}
