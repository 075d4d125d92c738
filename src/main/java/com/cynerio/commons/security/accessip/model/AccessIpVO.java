/*
 * Holds one access rule in one of two forms: a subnet (ip, then "/", then mask bits or a dotted
 * mask) or a range (start ip, then "~", then an end ip kept in the mask field). The rule is filled
 * through the setters, and validate() then checks it. For a subnet, validate() derives the
 * network, broadcast and host range through SubnetUtils. For a range, it copies the start and end
 * addresses. The derived fields are cleared at each validate() call and are filled only when it
 * succeeds. Its result text is kept in validateMessage.
 */
package com.cynerio.commons.security.accessip.model;

import com.cynerio.commons.util.NumberUtil;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

@SuppressWarnings("unused")
public class AccessIpVO{

    /**
     * Dotted masks that validate() accepts. They are the /24 through /30 masks, the same span it
     * allows for numeric mask bits.
     */
    private final static Set<String> MaskSet = new HashSet<>();
    static{
        MaskSet.add("255.255.255.0");
        MaskSet.add("255.255.255.128");
        MaskSet.add("255.255.255.192");
        MaskSet.add("255.255.255.224");
        MaskSet.add("255.255.255.240");
        MaskSet.add("255.255.255.248");
        MaskSet.add("255.255.255.252");
    }

    @Getter
    private String ip;
    @Getter
    private String mask;
    @Getter
    private String delimiter = "/";                             // 보통 /, ~
    @Getter @Setter
    private String accessYn;                                    // 사용할려고하는 IP가 현재 차단된 IP에 포함되어 있는가?(Y/N)

    @Getter
    private String networkIp;           // 네크워크 IP
    @Getter
    private String broadcastIp;         // 브로드웨스트 IP
    @Getter
    private String startIp;             // 시작 IP
    @Getter
    private String endIp;               // 끝남 IP
    @Getter
    private String validateMessage;     // this.validate() 결과 메시지를 확인한다.

    private final String IpRegex = "^((1\\d{2}|25[0-5]|2[0-4][0-9]|\\d{1,2})\\.){3}(1\\d{2}|25[0-5]|2[0-4][0-9]|\\d{1,2})$";

    /**
     * 범위 구분자(~)일 때의 끝 IP. mask 필드를 공유한다.
     * @return {String}
     */
    public String getEnd(){
        // The range end and the subnet mask share one field, so setEnd and setMask overwrite each
        // other.
        return this.mask;
    }

    /**
     * 마스크 주소인가?
     * @return {boolean}
     */
    public boolean isMaskAddress(){
        if(StringUtils.isEmpty(this.mask)) return false;
        if(this.isSubnet()){
            return this.mask.indexOf('.') > 0;
        }
        return false;
    }

    /**
     * 서브넷 구분자인가?
     * @return {boolean}
     */
    public boolean isSubnet(){
        return "/".equals(this.delimiter);
    }
    public void setDelimiter(String delimiter){
        // Any value other than "~", null included, becomes "/", so the delimiter is always one of
        // these two.
        this.delimiter = "~".equals(delimiter) ? "~" : "/";
    }

    public void setEnd(String end){
        this.mask = end;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /**
     * 유효한/필요한 값들이 제대로 설정되었는지 확인한다.
     * @return {boolean}
     */
    public boolean validate(){
        // Clears the results of an earlier run, so a failed validation never leaves stale
        // addresses behind.
        this.networkIp = null;
        this.broadcastIp = null;
        this.startIp = null;
        this.endIp = null;

        String message = "";
        // The loop body runs once. Each break jumps to the end with the message set so far.
        while (true){
            String ip = this.ip;
            if(ip == null){
                message = "ip\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.";
                break;
            }

            if(!ip.matches(this.IpRegex)){
                message = "ip\uac00 \ud615\uc2dd\uc5d0 \ub9de\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
                break;
            }

            // Range mode: the end address is checked here, and the subnet code below is never
            // reached.
            if(!this.isSubnet()){
                String end = this.getEnd();
                if(StringUtils.isEmpty(end)){
                    // With no end given, the range becomes the single start address, and the mask
                    // field is updated to match.
                    end = this.mask = ip;
                }
                if(!end.matches(this.IpRegex)){
                    message = "end ip\uac00 \ud615\uc2dd\uc5d0 \ub9de\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
                    break;
                }

                String subnetIp = ip.substring(0, ip.lastIndexOf('.'));
                if(!subnetIp.equals(end.substring(0, end.lastIndexOf('.')))){
                    message = "start ip, end ip\uac00 \ub3d9\uc77c\ud55c \ub124\ud2b8\uc6cc\ud06c\uc758 IP\uac00 \uc544\ub2d9\ub2c8\ub2e4.";
                    break;
                }

                // The regex checks above guarantee that these suffixes are plain digits.
                int startLastNumber = Integer.valueOf(ip.substring(subnetIp.length() + 1));
                int endLastNumber = Integer.valueOf(end.substring(subnetIp.length() + 1));
                if(startLastNumber > endLastNumber){
                    message = "end ip\uac00 start ip\ubcf4\ub2e4 \uba3c\uc800 \ud560\ub2f9\ub41c ip \uc785\ub2c8\ub2e4.";
                    break;
                }
                if(StringUtils.isEmpty(message)){
                    this.startIp = ip;
                    this.endIp = end;
                }
                break;
            }

            SubnetUtils subnet = null;
            if(!this.isMaskAddress()){
                int smaskBit = NumberUtil.atoi(this.mask);
                if(24 <= smaskBit && 30 >= smaskBit){
                    subnet = new SubnetUtils(this.ip + "/" + smaskBit);
                }else{
                    message = "Subnet mask bits\ub294 24~30 \ubc94\uc704\ub0b4\uc5d0 \uc124\uc815\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.";
                }
            }else{
                // A dotted mask must be one of MaskSet; otherwise only the message is set.
                if(!MaskSet.contains(this.mask)){
                    message = "Subnet mask ip\ub294 255.255.255.[0|128|192|224|240|248|252] \uc124\uc815\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.";
                }else{
                    subnet = new SubnetUtils(ip, mask);
                }
            }

            // With SubnetUtils defaults, the low and high addresses leave out the network and
            // broadcast addresses.
            if(subnet != null){
                SubnetUtils.SubnetInfo subnetInfo = subnet.getInfo();
                this.networkIp = subnetInfo.getNetworkAddress();
                this.broadcastIp = subnetInfo.getBroadcastAddress();
                this.startIp = subnetInfo.getLowAddress();
                this.endIp = subnetInfo.getHighAddress();
            }
            break;
        }
        // An empty message means success.
        this.validateMessage = message;
        if(StringUtils.isEmpty(message)) {
            return true;
        }
        return false;
    }

    /**
     * 현재 클래스의 상태 정보를 출력한다.
     * @return {String}
     */
    public String toString(){
        StringBuilder log = new StringBuilder();
        log.append("ip:").append(this.ip).append(", ")
           .append("delimeter:").append(this.delimiter).append(", ")
           .append("mask:").append(this.mask).append(", ")
           .append("access YN:").append(this.accessYn).append(", ")
           .append("networkIp:").append(this.networkIp).append(", ")
           .append("broadcaseIp:").append(this.broadcastIp).append(", ")
           .append("startIp:").append(this.startIp).append(", ")
           .append("endIp:").append(this.endIp).append(", ")
           .append("valdate message:").append(this.validateMessage);
        return log.toString();
    }

}
