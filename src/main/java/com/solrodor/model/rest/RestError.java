package com.solrodor.model.rest;

/**
 * The body of every error reply: {"message": "..."}.
 */
public class RestError {
    public String message;
}
