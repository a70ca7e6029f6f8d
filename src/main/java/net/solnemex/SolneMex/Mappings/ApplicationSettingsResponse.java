/*
 * Typed BaseResponse envelope whose data field holds a list of ApplicationSettings.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.ApplicationSettings;

public class ApplicationSettingsResponse extends BaseResponse<List<ApplicationSettings>> {
}
