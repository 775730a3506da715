/*
 * Value object for one news item: title, text, image, date, link and a type code. ArticleView
 * reads text and type directly and gets the picture through getImage, which replaces the stored
 * image with the result of CryptoUtil.toImmutable before returning it. toString lists each field
 * on its own line and also goes through getImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class Article {
    String text;
    
    private String title;
    private Image image;
    private String date;
    String url;
    private String urlDescription;
    /**
     * ArticleView.showArticle appends an extra message line for type 1 and shows a fixed resource
     * image for type 2 instead of this article's image.
     */
    int type;
    
    Article(String title, String text, Image image, String date, String url,
            String urlDescription, int type) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.date = date;
        this.url = url;
        this.urlDescription = urlDescription;
        this.type = type;
    }
    
    final Image getImage() {
        this.image = CryptoUtil.toImmutable(this.image);
        return this.image;
    }
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("date: ").append(this.date).append("\n");
        sb.append("title: ").append(this.title).append("\n");
        sb.append("text: ").append(this.text).append("\n");
        sb.append("url: ").append(this.url).append("\n");
        sb.append("url description: ").append(this.urlDescription).append("\n");
        sb.append("image: ").append(getImage().toString()).append("\n");
        return sb.toString();
    }
}
