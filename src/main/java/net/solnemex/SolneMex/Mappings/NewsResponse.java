/*
 * Typed BaseResponse envelope whose data field holds a list of News.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.News;

public class NewsResponse extends BaseResponse<List<News>> {
}
