/*
 * Gson wrapper for an upload reply that holds the resulting Material.
 */
package com.mirotix.elearning.model;

public class UploadResult {
    public Material material;
}
