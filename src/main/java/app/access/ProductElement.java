/*
 * Holds one product element's place, document and latest-issue ids, each -1 when missing, plus the
 * group and issue that Product.resolve attaches.
 */
package app.access;

import org.json.JSONObject;

public final class ProductElement{
	
	public ProductElement(JSONObject obj){
		latestSingleIssue= obj.optInt("latestSingleIssue",-1);
		pdfDocumentId=obj.optInt("pdfDocumentId",-1);
		pdfPlaceId=obj.optInt("pdfPlaceId",-1);
		obj.optInt("subscriptionPeriod",-1);
		obj.optDouble("webPrice",-1);
		obj.optString("productId",null);
	}
	
	protected ProductGroup place;
	protected Issue document;
	
	protected int pdfPlaceId;
	protected int pdfDocumentId;
	protected int latestSingleIssue;

}
