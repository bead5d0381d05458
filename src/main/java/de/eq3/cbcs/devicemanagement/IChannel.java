package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ParameterDescription;

import java.util.List;

/**
 * A channel of a device with its link partners.
 */
public interface IChannel {

    /**
     * @return the description of the parameter in the channel's configuration description, or null
     */
    ParameterDescription getConfigurationParameter(String name);

    ChannelDescription getChannelDescription();

    List<LinkPartner> getLinkPartners();

    /**
     * Channel does not reject duplicates; getLinkPartner then returns the first one added.
     */
    void addLinkPartner(LinkPartner linkPartner);

    /**
     * @return the link partner with that device id and channel index, or null
     */
    LinkPartner getLinkPartner(String id, int channelIndex);

    /**
     * Null in Channel until a mode is set.
     */
    String getOperationMode();

    void setOperationMode(String operationMode);
}
