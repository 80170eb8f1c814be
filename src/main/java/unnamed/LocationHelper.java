/*
 * Provides one shared AMap location client, built on the application context. Building it
 * registers the listener, applies the options and starts a request at once. Each fix received is
 * turned into a CellEvent that holds only longitude and latitude, and is passed to the single
 * callback if one is set. startLocation asks for another fix later, using the same client and
 * listener.
 */
package unnamed;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import net.zenretia.communication.base.IotApplication;

public class LocationHelper {
    public static LocationHelper instance;

    private AMapLocationClient locationClient = null;
    
    public AMapLocationClientOption clientOption = null;
    
    private LocationCallback callback;
    
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }
    
    /**
     * Private, so getInstance is the only way in; the first call does all the setup below.
     */
    private LocationHelper() {
        //提前创建好locationClient并设置监听接口
        locationClient = new AMapLocationClient(IotApplication.getInstance());
        locationClient.setLocationListener(locationListener);
        //提前创建好clientOption
        clientOption = new AMapLocationClientOption();


        //该定位参数仅用于定位一次，提高精度
        clientOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);

        //刚创建AMapLocationClient时直接调用setLocationOption和startLocation，提前开始请求定位
        if (null != locationClient) {
            //设置定位参数
            locationClient.setLocationOption(clientOption);
            // 停止定位后，本地定位服务并不会被销毁
            locationClient.stopLocation();
            //开始执行定位
            locationClient.startLocation();
        }

        // These mode, once and latest settings are applied to clientOption only after it was
        // passed to setLocationOption and the first request was started.
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取一次定位结果：
        //该方法默认为false。
        clientOption.setOnceLocation(true);
        //获取最近3s内精度最高的一次定位结果
        clientOption.setOnceLocationLatest(true);
    }
    
    /**
     * Returns quietly without a client; in the shown code the constructor always assigns one.
     */
    public void startLocation() {
        if (locationClient == null) {
            return;
        }
        
        //开始执行定位
        locationClient.startLocation();
    }
    
    /**
     * Replaces any earlier callback; only one receiver is kept.
     */
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }
    
    /**
     * 定位回调
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null location is ignored; a fix that arrives while no callback is set is dropped.
            if (null != aMapLocation) {
                CellEvent cellEvent = new CellEvent();
                cellEvent.setLongitude(aMapLocation.getLongitude());
                cellEvent.setLatitude(aMapLocation.getLatitude());

                if (callback != null) {
                    callback.onLocationChanged(cellEvent);
                }
            }
        }
    };
    
    /**
     * 定位成功回调
     */
    public interface LocationCallback {
        void onLocationChanged(CellEvent cellEvent);
    }
}
