/*
 * Holds seven text fields for one entry, each with its own setter and getter; the fields are also
 * public, so code can read or write them directly and skip the accessors. Each setter only stores
 * its argument and each getter only returns the field, so nothing is checked, trimmed or
 * converted.
 */
package melrarex.privacyprotector.microphoneblocker.utility.adapter;

/**
 * A plain data holder. Every field starts null and is filled only through its setter, so a getter
 * returns null for any field that was never set.
 */
public class Actors {
    public String name;
    public String description;
    public String image;
    public String bannerImage;
    public String link;
    public String accountNo;
    public String arrangeId;

    public Actors() {

    }
    /**
     * The accessor names do not follow the fields' capitals: setBannerimage and getBannerimage
     * work on bannerImage, setaccountno on accountNo, and the lower-case setlink or setdescription
     * on link and description.
     */
    public void setBannerimage(String bannerImg){this.bannerImage = bannerImg;}

    public void setImage(String img){this.image = img;}

    public void setName(String name){this.name = name;}

    public void setlink(String link){this.link = link;}

    public void setaccountno(String accountNo){this.accountNo = accountNo;}

    public void setarrangeid(String arrangeId){this.arrangeId = arrangeId;}

    public void setdescription(String descrip){this.description = descrip;}

    public String getBannerimage(){return bannerImage;}

    public String getImage(){return image;}

    public String getName(){return name;}

    public String getlink(){return link;}

    public String getaccountno(){return accountNo;}

    public String getarrangeid(){return arrangeId;}

    public String getdescription(){return description;}

}
