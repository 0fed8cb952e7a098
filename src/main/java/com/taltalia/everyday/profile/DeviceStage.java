/*
 * Drives one request and reply exchange with a scale device over a byte protocol. The constructor
 * takes a stage and builds the outgoing frame: a command byte, its arguments and, for some
 * requests, a one-byte additive checksum, with each 0x0d escaped as 0x0d 0x00 and the whole frame
 * ended by 0x0d 0x0a. For stages that need caller values, setUserInfo, setWeightUnit or
 * queryConfigRange rebuilds the frame, and that must happen before start. start sends the frame,
 * and a Timer resends it every 400 ms until stop is called or the timeout passes, when the link's
 * onTimeout runs. processResponse removes the escape bytes from a reply, checks its ending, its
 * complemented command code and its checksum, then hands the parsed values to the ScaleDevice
 * link, while the shared log string is passed to the listener.
 */
package com.taltalia.everyday.profile;

import android.os.SystemClock;
import android.util.Log;

import com.taltalia.everyday.profile.BodyProfile.ProfileItem;
import com.taltalia.everyday.profile.BodyProfile.Sex;
import com.taltalia.everyday.profile.BodyProfile.WeightUnit;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceStage {
    /**
     * Framed bytes from frame(): a 128-byte array of which the first payloadLength bytes are sent;
     * in the user-info stage it stays null until setUserInfo builds it.
     */
    private byte[] payload;   // 最大数据长128字符
    private int payloadLength;
    public Stage stage; // 当前阶段
    private ScaleDevice link;    // 设备链接层对象
    /**
     * Milliseconds counted by TickTask since start; stop resets it to zero.
     */
    private int elapsed; // 已经耗费的时间
    /**
     * The constructor sets 10000 ms and prepareQueryFatRatio lowers it to 8000 ms. With 400 ms
     * ticks and a strict greater-than test, a 10000 ms limit allows 25 resends and fires the
     * timeout on the 26th tick, at 10400 ms.
     */
    private int timeout; // 超时设置参数，单位ms
    private final int tickInterval = 400; // 毫秒
    private Timer timer; // 定时器对象
    /**
     * Text shared by every step: it starts as a copy of description, setters and parsers extend
     * it, start sends it to the listener, and processResponse replaces it when it begins.
     */
    private String log;  // 临时的报文日志记录
    private String description; // 一条典型的阶段描述信息
    private LogListener listener;
    private CommandCode command; // 该阶段会用到的典型指令码

    /**
     * Element whose configurable range is queried; set only by the config-range preparation and
     * queryConfigRange, and read by handleConfigRangeResponse.
     */
    private ProfileItem profileItem; // 当前在处理的数据元素

    public DeviceStage(ScaleDevice dev, Stage stage, LogListener listener) {
        this.stage = stage;
        this.link = dev;
        elapsed = 0;
        timeout = 10000; // 10s
        this.listener = listener;

        // 根据不同的阶段初始化需要发送的指令
        switch (stage) {
            // Each prepare method sets command and description and usually the framed payload; a
            // stage with no case here falls to the default with command code 0x00 and no payload.
            case JHJK_STAGE_QUERY_PROFILE:
                prepareQueryProfileList();
                break;
            case JHJK_STAGE_QUERY_CONFIGURABLE:
                prepareQueryConfigurable();
                break;
            case JHJK_STAGE_QUERY_CONFIG_RANGE:
                prepareQueryConfigRange();
                break;
            case JHJK_STAGE_QUERY_WEIGHT:
                prepareQueryWeight();
                break;
            case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                prepareQueryWeightSync();
                break;
            case JHJK_STAGE_SET_USER_INFO:
                prepareSetUserInfo();
                break;
            case JHJK_STAGE_QUERY_FAT_RATION:
                prepareQueryFatRatio();
                break;
            case JHJK_STAGE_SET_CALIBRATION:
                prepareSetCalibration();
                break;
            case JHJK_STAGE_SET_MEASURE_DONE:
                prepareSetMeasureDone();
                break;
            case JHJK_STAGE_SET_WEIGHT_UNIT:
                prepareSetWeightUnit();
                break;
            default:
                command = CommandCode.JHJK_INVALID_CMD;
                description = "";
                break;
        }
        // Every branch, the default included, sets description, so this copy is never taken from
        // null.
        this.log = new String(description);
    }

    /**
     * Adds data[start] up to but not including data[finish] into one byte, so the sum wraps modulo
     * 256: 0xF0 plus 0x20 gives 0x10. Callers pass the checksum slot's index as finish, which
     * keeps that slot out of the sum. Each byte is also written to the debug log.
     */
    private byte computeChecksum(byte[] data, int start, int finish) {
        int i;
        byte accum = 0;
        String info = "calculating bytes: ";
        for (i = start; i < finish; ++i) {
            accum += data[i];
            info += String.format("0x%02x ", data[i]);
        }
        Log.d("JHJKDeviceStage", info);
        Log.d("JHJKDeviceStage", "calculated checksum: " + accum);
        return accum;
    }

    // 校验设置元素指令的响应数据
    private ScaleDevice.DeviceError verifyItemResult(byte[] recv, int recv_size, ProfileItem item) {
        // Shared by the write-value stages: once checkFrame passes, the reply byte after the
        // command code must equal the code of the element that was written. No checksum is
        // compared here.
        ScaleDevice.DeviceError error = checkFrame(recv, recv_size);
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            if (item.matchesCode(recv[1])) {
                log += "\u6210\u529f";
            } else {
                log += "\u5931\u8d25";
                error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_FAILED;
            }

        }
        return error;
    }

    /**
     * Writes the first length bytes as "0x.. " entries; masking with 0xff keeps negative bytes to
     * two hex digits, so (byte) 0xEE prints as 0xee. The builder capacity is only a size hint.
     */
    protected static String hexDump(final byte[] buffer, int length) {
        final StringBuilder hexStr = new StringBuilder(buffer.length * 4);
        for (int i = 0; i < length; i++) {
            hexStr.append(String.format("0x%02x ", buffer[i] & 0xff));
        }
        return hexStr.toString();
    }

    private boolean isCommandCodeValid(byte code) {
        // The expected reply code is the low nibble of the complemented command code, repeated in
        // both nibbles. For 0x11 the complement ends in 0xE, giving 0xEE; 0x22 gives 0xDD, 0x55
        // gives 0xAA, 0x66 gives 0x99 and 0x77 gives 0x88. Only the command's low nibble affects
        // the result.
        byte expected = (byte) ((~command.getCode()) & 0xF);
        // For nibbles 8 and up the shifted value leaves byte range, but the wrapped byte addition
        // still yields the doubled nibble: 0x08 plus (byte) 0x80 is (byte) 0x88.
        expected += (byte) (expected << 4);
        return code == expected;
    }

    /**
     * Treats data[finish - 1] as the checksum and sums data[start] through data[finish - 2].
     * validateResponse passes start 1 and finish size - 2, so for a frame EE a b cs 0d 0a of size
     * 6 it sums a and b and compares the total with cs, the third byte from the end.
     */
    private boolean isChecksumValid(byte[] data, int start, int finish) {
        byte expected = computeChecksum(data, start, finish - 1);
        return expected == data[finish - 1];
    }

    // 类内部TimeTask类
    private class TickTask extends TimerTask {
        /**
         * Runs on the Timer's own thread every tickInterval ms after start: each run adds 400 ms
         * to elapsed and resends the same payload while elapsed stays within timeout. Once elapsed
         * exceeds timeout, it cancels the timer and notifies the link instead of sending.
         */
        @Override
        public void run() {
            elapsed += tickInterval;
            if (elapsed > timeout) { // 超时了
                // Cancelling from inside the task lets this run finish but schedules no further
                // runs, and elapsed is back at zero before the link is told.
                stop();
                link.onTimeout();
            } else {
                link.sendData(payload, payloadLength);
            }
        }
    }

    /*
     =========================== 具体阶段的硬件指令初始化及构造函数 ============================
     */
    /*
        @brief, 请求设备支持的所有元素的列表叙述，
        可以下发此指令
    */
    private void prepareQueryProfileList() {
        // Sends the bare 0x77 command with no arguments and no checksum; handleProfileListResponse
        // reads the element codes in the reply.
        command = CommandCode.JHJK_QUERY_PROFILE_LIST;
        byte sb[] = new byte[1];
        sb[0] = command.getCode();
        frame(sb, 1);
        description = "\u67e5\u8be2\u8bbe\u5907\u652f\u6301\u7684\u6240\u6709\u6570\u636e\u5143\u7d20";
    }

    /*
        组帧：转义0x0d并追加0d0a结尾
    */
    private void frame(byte command[], int size) {
        // With this fixed buffer, the command (where each 0x0d takes two bytes) plus the two-byte
        // terminator must fit in 128 bytes; a longer input throws ArrayIndexOutOfBoundsException.
        byte frame[] = new byte[128];
        int i, j;
        for (i = 0, j = 0; i < size; ++i, ++j) {
            frame[j] = command[i];
            // The escape keeps a data byte 0x0d from reading as the start of the terminator:
            // {0x22, 0x0d, 0x05} becomes 22 0d 00 05 0d 0a with payloadLength 6.
            // stripCarriageReturns undoes this on received frames.
            if (frame[j] == 0x0d) {
                frame[j + 1] = 0x00;  // 字符0d 用 词汇 0d 00进行代替
                ++j;
            }
        }
        frame[j++] = 0x0d;
        frame[j++] = 0x0a;
        // The whole array is kept and payloadLength marks the part that is sent;
        // handleFatRatioResponse later reads element codes back out of it by index.
        payload = frame;
        payloadLength = j;
    }

    /*
        解析上位数据
    */
    private ScaleDevice.DeviceError handleProfileListResponse(byte[] data, int size) {
        Log.d("JHJKDeviceStage", "queryProfileListHandleResponse: " + hexDump(data, size));
        ScaleDevice.DeviceError error = validateResponse(data, size);
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            int i;
            // Element codes sit between the command code at index 0 and the checksum at size - 3,
            // so i runs from 1 to size - 4. A normalized frame 88 01 02 03 cs 0d 0a of size 7 adds
            // 01, 02 and 03; a frame of size 4 adds none.
            for (i = 1; i < size - 3; ++i) {
                link.addProfile(data[i]);  // 添加到设备支持的数据元素中
                // The separator follows every element except the last, so the log gets one fewer
                // "; " than there are elements.
                if (i != size - 4) {
                    log += "; ";
                }
            }
        }

        return error;
    }

    /* 查询设备可配置的数据列表
     */
    private void prepareQueryConfigurable() {
        // The same bare-command frame as the profile-list query, using 0x66; the reply lists the
        // elements that can be configured.
        command = CommandCode.JHJK_QUERY_CONFIGURABLE_PROFILE;
        byte sb[] = new byte[1];
        sb[0] = command.getCode();
        frame(sb, 1);
        description = "\u67e5\u8be2\u8bbe\u5907\u652f\u6301\u7684\u6240\u6709\u53ef\u4ee5\u914d\u7f6e\u7684\u6570\u636e\u5143\u7d20";
    }

    // 解析响应信息
    private ScaleDevice.DeviceError handleConfigurableResponse(byte[] data, int size) {
        ScaleDevice.DeviceError error = validateResponse(data, size);
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            int i;
            // Uses the same span of element bytes as handleProfileListResponse, but marks each
            // listed code configurable on the link instead of adding it.
            for (i = 1; i < size - 3; ++i) {
                link.markConfigurable(data[i]);
                if (i != size - 4) {
                    log += "; ";
                }
            }
        }

        return error;
    }

    /* 请求获得数据元素0x02的可选参数范围
     */
    private void prepareQueryConfigRange() {
        // Fixed to element 0x02; queryConfigRange can rebuild the same two-byte frame for another
        // element before start. This frame carries no checksum.
        command = CommandCode.JHJK_QUERY_CONFIG_RANGE;
        byte sb[] = new byte[2];
        sb[0] = command.getCode();
        sb[1] = 2;
        frame(sb, 2);
        profileItem = ProfileItem.fromCode(2);
        description = "\u67e5\u8be2\u6570\u636e\u5143\u7d200x02\u7684\u53ef\u914d\u7f6e\u8303\u56f4";
    }

    // 解析设备回送的数据
    private ScaleDevice.DeviceError handleConfigRangeResponse(byte[] recv, int recv_size) {
        // Only checkFrame runs here, so the ending and the command code are checked but no
        // checksum byte is compared.
        ScaleDevice.DeviceError error = checkFrame(recv, recv_size);
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            // Everything between the command code and the trailing 0x0d 0x0a counts as range data,
            // including the third-from-last byte: a normalized frame AA r1 r2 r3 0d 0a of size 6
            // yields the three bytes r1 r2 r3.
            int nbytes = recv_size - 3;
            byte[] data = new byte[nbytes];
            System.arraycopy(recv, 1, data, 0, data.length);
            log += String.format("\u67e5\u8be2\u5230\uff080x%X\uff09\u91cd\u91cf\u5355\u4f4d\u7684\u53ef\u914d\u7f6e\u8303\u56f4\uff1a", profileItem.getCode());
            log += hexDump(data, data.length);
            // 添加到缓存列表中
            link.cacheWeightUnit(profileItem.getCode(), data, data.length);
        }

        return error;
    }

    /* 查询最近测量的体重及单位
    */
    private void prepareQueryWeight() {
        // Asks for weight and unit: the selector byte, two element codes, then a one-byte checksum
        // over everything after the command code. The 0x01 placeholder in the checksum slot is not
        // summed, because computeChecksum stops before index sb.length - 1.
        command = CommandCode.JHJK_QUERY_VALUE;
        byte sb[] = new byte[5];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_SELECT_ALL.getCode();
        sb[2] = ProfileItem.JHJK_DEV_PROF_WEIGHT.getCode();
        sb[3] = ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        sb[4] = 0x01;  // 计算checksum
        sb[4] = computeChecksum(sb, 1, sb.length - 1);
        frame(sb, sb.length);
        description = "\u67e5\u8be2\u6d4b\u91cf\u7684\u4f53\u91cd\u7ed3\u679c\uff0c\u5305\u62ec\u4f53\u91cd\u548c\u5355\u4f4d";
    }

    // 解析设备回送的体重单位
    private ScaleDevice.DeviceError handleWeightResponse(byte[] recv, int recv_size) {
        // A reply must be exactly 8 bytes after normalization: the code, a byte not read here,
        // weight high, weight low, unit, checksum, 0x0d and 0x0a. The weight is stored before the
        // unit, and the unit is skipped if storing the weight fails.
        ScaleDevice.DeviceError error;
        // 单位设为1个字节
        if (recv_size != 8) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        } else {
            error = validateResponse(recv, recv_size);
            if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                // 读取体重值
                int value = (recv[2] & 0xFF) << 8;
                // The two weight bytes form an unsigned big-endian value: 0x02 0x58 gives 2 * 256
                // + 88 = 600.
                value += recv[3] & 0xFF;
                error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT.getCode(), value);
                if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                    log += "; ";
                    // 读取重量单位
                    error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), recv[4]);
                }
            }
        }
        return error;
    }

    /* 查询最近测量的体重、单位及锁定标志
    */
    private void prepareQueryWeightSync() {
        // The same request as prepareQueryWeight plus the frozen-flag element, so the checksum
        // covers four bytes.
        command = CommandCode.JHJK_QUERY_VALUE;
        byte sb[] = new byte[6];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_SELECT_ALL.getCode();
        sb[2] = ProfileItem.JHJK_DEV_PROF_WEIGHT.getCode();
        sb[3] = ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        sb[4] = ProfileItem.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode();
        sb[5] = 0x01;  // 计算checksum
        sb[5] = computeChecksum(sb, 1, sb.length - 1);
        frame(sb, sb.length);
        description = "\u67e5\u8be2\u6d4b\u91cf\u7684\u4f53\u91cd\u7ed3\u679c\uff0c\u5305\u62ec\u4f53\u91cd,\u5355\u4f4d\u548c\u9501\u5b9a\u6807\u5fd7";
    }

    // 解析设备回送的体重,单位和锁定标志
    private ScaleDevice.DeviceError handleWeightSyncResponse(byte[] recv, int recv_size) {
        // Expects 9 bytes: the 8-byte weight layout with the frozen flag added at index 5, just
        // before the checksum. Values are stored in the order weight, unit, flag, and the first
        // store that fails ends the chain with its error.
        ScaleDevice.DeviceError error;
        if (recv_size != 9) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        } else {
            error = validateResponse(recv, recv_size);
            if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                // 读取体重值
                int value = (recv[2] & 0xFF) << 8;
                value += recv[3] & 0xFF;
                error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT.getCode(), value);
                if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                    log += "; ";
                    // 读取重量单位
                    error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), recv[4]);
                    if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                        log += "; ";
                        // 获得数据锁定标志
                        error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode(), recv[5]);
                    }
                }
            }
        }
        return error;
    }

    /**
     * Leaves payload null; setUserInfo builds the frame from the caller's values.
     */
    private void prepareSetUserInfo() {
        command = CommandCode.JHJK_WRITE_VALUE;
        // 指令在setUserInfo中根据用户信息构造
        payload = null;
        description = "\u8bbe\u7f6e\u7528\u6237\u57fa\u672c\u4fe1\u606f";
    }

    // 解析设备回送的用户信息响应信息
    private ScaleDevice.DeviceError handleSetUserInfoResponse(byte[] recv, int recv_size) {
        // Expects 8 bytes whose indices 2, 3 and 4 echo the age, sex and height element codes. A
        // mismatch is only written to the log; the returned error is whatever validateResponse
        // gave.
        ScaleDevice.DeviceError error;
        if (8 != recv_size) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        } else {
            error = validateResponse(recv, recv_size);

            if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                if (ProfileItem.JHJK_DEV_PROF_AGE.matchesCode(recv[2])) {
                    log += "\u8bbe\u7f6e\u5e74\u9f84" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_AGE.getCode()) + "\u6210\u529f\uff1b";
                } else {
                    log += "\u8bbe\u7f6e\u5e74\u9f84" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_AGE.getCode()) + "\u5931\u8d25\uff1b";
                }

                if (ProfileItem.JHJK_DEV_PROF_SEX.matchesCode(recv[3])) {
                    log += "\u8bbe\u7f6e\u6027\u522b" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_SEX.getCode()) + "\u6210\u529f\uff1b";
                } else {
                    log += "\u8bbe\u7f6e\u6027\u522b" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_SEX.getCode()) + "\u5931\u8d25\uff1b";
                }

                if (ProfileItem.JHJK_DEV_PROF_HEIGHT.matchesCode(recv[4])) {
                    log += "\u8bbe\u7f6e\u8eab\u9ad8" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_HEIGHT.getCode()) + "\u6210\u529f\uff1b";
                } else {
                    log += "\u8bbe\u7f6e\u8eab\u9ad8" + Integer.toHexString(ProfileItem.JHJK_DEV_PROF_HEIGHT.getCode()) + "\u5931\u8d25\uff1b";
                }
            }
        }
        return error;
    }

    /* 查询设备可以计算的其它体脂肪数据
     */
    private void prepareQueryFatRatio() {
        command = CommandCode.JHJK_QUERY_VALUE;
        byte[] buffer = new byte[32];
        // fillQueryableTypes writes the element codes to ask about into buffer and returns how
        // many it wrote, which sets the request size: with 3 codes, sb has 6 bytes.
        int nbytes = link.fillQueryableTypes(buffer);

        // Layout: command, select-all, up to 32 element codes from fillQueryableTypes, then the
        // checksum.
        byte sb[] = new byte[3 + nbytes];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_SELECT_ALL.getCode();
        System.arraycopy(buffer, 0, sb, 2, nbytes);
        // 计算checksum
        sb[sb.length - 1] = computeChecksum(sb, 1, sb.length - 1);
        frame(sb, sb.length);
        description = "\u67e5\u8be2\u8bbe\u5907\u53ef\u4ee5\u6d4b\u91cf\u7684\u5176\u5b83\u6570\u636e\u503c\uff0c8\u79d2\u5185\u65e0\u8fd4\u56de\uff0c\u8ba4\u5b9a\u8d85\u65f6";
        // 该指令比较特殊，需要调整它的超时时间
        timeout = 8000; // 8s
    }

    // 解析设备回送的其它指数
    private ScaleDevice.DeviceError handleFatRatioResponse(byte[] recv, int recv_size) {
        ScaleDevice.DeviceError error;
        error = validateResponse(recv, recv_size);

        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            // Each value takes getValueSize bytes in big-endian order, starting at recv[2]. A
            // two-byte element sent as 0x01 0xF4 gives 500, and count always advances by at least
            // one byte.
            int count = 2; // 当前数据值在响应中的偏移，数据值可变长
            link.setMeasureDone(); // done unless an element below fails and clears it
            // 依次获得所有的数据
            for (int i = 2; i < payloadLength - 3; ++i) {
                int count_byte = link.getValueSize(payload[i]); // 该数据元素占用的字节数

                int value = recv[count] & 0xFF;
                int j;
                for (j = 1; j < count_byte; ++j) {
                    value = (value << 8) + (recv[count + j] & 0xFF);
                }
                count += j;
                // The test runs after the bytes are read, so once the last value is consumed count
                // may equal size - 3, the checksum index, but may not go past it.
                if (count > recv_size - 3) { // 发送的数据和回传的数据不一致，报错
                    return ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
                }

                // 读取其它数值到缓存中
                error = link.setProfileValue(payload[i], value);
                if (error != ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) { // 如果有错误，清除测量完成标志
                    link.clearMeasureDone();
                }
                // 设备体脂肪数据最后一个元素不需要添加；
                if (i != payloadLength - 4) {
                    log += "; ";
                }
            }

        }
        return error;
    }

    private void prepareSetCalibration() {
        // A write request for the calibration element with a zero value byte and no checksum; the
        // reply only has to echo the element code at index 1.
        command = CommandCode.JHJK_WRITE_VALUE;
        byte sb[] = new byte[3];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_CALIBRATION.getCode();
        sb[2] = 0x00;
        frame(sb, 3);
        description = "\u8981\u6c42\u8bbe\u5907\u5f00\u59cb\u6821\u51c6";
    }

    // 解析设备校准结果
    private ScaleDevice.DeviceError handleCalibrationResponse(byte[] recv, int recv_size) {
        return verifyItemResult(recv, recv_size, ProfileItem.JHJK_DEV_PROF_CALIBRATION);
    }


    private void prepareSetMeasureDone() {
        // The same three-byte write layout as calibration, aimed at the measure-done element.
        command = CommandCode.JHJK_WRITE_VALUE;
        byte sb[] = new byte[3];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_MEASURE_DONE.getCode();
        sb[2] = 0x00;
        frame(sb, 3);
        description = "\u8bbe\u7f6e\u6d4b\u8bd5\u5b8c\u6210";
    }

    // 解析设置测试结果
    private ScaleDevice.DeviceError handleMeasureDoneResponse(byte[] recv, int recv_size) {
        return verifyItemResult(recv, recv_size, ProfileItem.JHJK_DEV_PROF_MEASURE_DONE);
    }

    private void prepareSetWeightUnit() {
        // Builds a frame with unit byte 0x00; setWeightUnit replaces it with the chosen unit
        // before start.
        command = CommandCode.JHJK_WRITE_VALUE;
        byte sb[] = new byte[3];
        sb[0] = command.getCode();
        sb[1] = ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        sb[2] = 0x00;
        frame(sb, 3);
        description = "\u8bbe\u7f6e\u91cd\u91cf\u5355\u4f4d\u4e3a";
    }

    // 解析设置重量单位的结果
    private ScaleDevice.DeviceError handleWeightUnitResponse(byte[] recv, int recv_size) {
        return verifyItemResult(recv, recv_size, ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT);
    }


    // 公共方法

    // 删掉所有无用的0x0d,0x00词汇，返回最新数据的大小
    private int stripCarriageReturns(byte[] recv, int size) {
        // Walks backward from size - 3 down to index 1. At each 0x0d it shifts the rest of the
        // frame left by one, dropping the byte that follows, which is the 0x00 that frame()
        // inserts; that byte is removed without checking its value. Walking backward leaves the
        // indices still to be visited unchanged. For EE 0d 00 05 cs 0d 0a of size 7, the result is
        // EE 0d 05 cs 0d 0a and the method returns 6. Index 0 is never examined.
        int iter;
        int newSize = size;
        // 校验码是倒数第三个字母，安全起见不删最后两个字节
        for (iter = size - 3; iter > 0; --iter) { // 逆向遍历
            if (recv[iter] == 0x0d) {
                int j;
                for (j = iter + 1; j < newSize - 1; ++j) {
                    recv[j] = recv[j + 1];
                }
                --newSize;
            }
        }
        return newSize;
    }

    // 校验设备回送的数据是不是符合要求，符合以0d0a结尾
    private boolean endsWithCrLf(byte[] recv, int size) {
        // Reads the last two bytes, so size must be at least 2.
        return recv[size - 1] == 0x0a && recv[size - 2] == 0x0d;
    }

    // 对于接收到的数据重新判定之后再进行处理，剔除被过滤掉的数据
    private int normalizeFrame(byte[] recv, int size) {
        // A frame without the 0x0d 0x0a ending comes back as size 0, which checkFrame reports as a
        // bad command end; recv is left unchanged in that case.
        int new_size = 0;
        if (endsWithCrLf(recv, size)) {
            new_size = stripCarriageReturns(recv, size);
        }

        return new_size;
    }

    private ScaleDevice.DeviceError checkFrame(byte[] recv, int size) {
        ScaleDevice.DeviceError error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
        // Size 0 here means normalizeFrame rejected the ending. Otherwise only recv[0] is checked,
        // against the complemented code from isCommandCodeValid; the checksum is left to
        // validateResponse.
        if (size == 0) {
            log += "\u547d\u4ee4\u683c\u5f0f\u9519\uff1a\u7ed3\u5c3e\u4e0d\u662f0D\uff0c0A";
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_CMD_END_INCORRECT;
        } else if (!isCommandCodeValid(recv[0])) {
            log += "\u8fd4\u56de\u7684\u547d\u4ee4\u7801\u9519\uff0c\u54cd\u5e94\u547d\u4ee4\u7801\u5e94\u8be5\u662f\u547d\u4ee4\u7801\u7684\u53cd\u7801";
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_CMD_CODE_ERR;
        }
        return error;
    }

    // 校验设备回送的数据是否符合检测流程中的命令格式
    private ScaleDevice.DeviceError validateResponse(byte[] recv, int size) {
        // Used by stages whose replies carry a checksum; the config-range parser and
        // verifyItemResult call checkFrame alone.
        ScaleDevice.DeviceError error = checkFrame(recv, size);

        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            // Passing size - 2 as finish puts the checksum at index size - 3, just before 0x0d
            // 0x0a.
            if (!isChecksumValid(recv, 1, size - 2)) {
                log += "\u547d\u4ee4\u7684\u6821\u9a8c\u7801\u51fa\u9519\uff0c\u6821\u9a8c\u7801\u662f\u5012\u6570\u7b2c\u4e09\u4e2a\u5b57\u7b26\uff0c\u6821\u9a8c\u7801\u662f\u547d\u4ee4\u7801\u548c\u6821\u9a8c\u7801\u4e4b\u95f4\u7684\u5168\u90e8\u6570\u636e\u63091\u5b57\u8282\u76f8\u52a0\u5f97\u5230\u76841\u5b57\u8282\u548c";
                error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_CHECK_SUM_ERR;
            }
        }

        return error;
    }

    /* 供外部手动设置用户参数
     */
    public ScaleDevice.DeviceError setUserInfo(int age, boolean isMale, int height) {
        ScaleDevice.DeviceError error;
        // 如果当前阶段不是设置用户参数，就是外部调用错误
        if (this.stage != Stage.JHJK_STAGE_SET_USER_INFO) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_INVALID_CALL;
        } else {
            log += ": ";
            // 设置用户基本信息
            error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_AGE.getCode(), age);
            if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                log += "; ";
                // 设置用户性别
                final byte gender = isMale ? Sex.JHJK_PROFILE_SEX_MALE.getCode() : Sex.JHJK_PROFILE_SEX_FEMALE.getCode();
                error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_SEX.getCode(), gender);
                if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) { log += "; ";


                    // 设置身高
                    error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_HEIGHT.getCode(), height);
                    // 准备好发送的数据信息
                    if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                        // Nine bytes: command 0x22, the selector, three code and value pairs, then
                        // the checksum over indices 1 to 7. The byte casts keep only the low 8
                        // bits, so a height of 175 is sent as 0xAF and 300 would wrap to 0x2C.
                        byte sb[] = new byte[9];
                        sb[0] = command.getCode();
                        sb[1] = ProfileItem.JHJK_DEV_PROF_SELECT_ALL.getCode();
                        // 按顺序保存年龄性别和身高，不足一个字节的数据直接使用 （byte）进行强制转换，但是需要保证要设置的参数在范围内
                        sb[2] = ProfileItem.JHJK_DEV_PROF_AGE.getCode();
                        sb[3] = (byte) age;
                        sb[4] = ProfileItem.JHJK_DEV_PROF_SEX.getCode();
                        sb[5] = gender;
                        sb[6] = ProfileItem.JHJK_DEV_PROF_HEIGHT.getCode();
                        sb[7] = (byte) height;
                        sb[8] = computeChecksum(sb, 1, sb.length - 1);
                        frame(sb, sb.length);
                    }
                }
            }
        }
        return error;
    }

    public ScaleDevice.DeviceError setWeightUnit(WeightUnit unit) {
        ScaleDevice.DeviceError error;
        // Like setUserInfo, valid only in its own stage; the unit is stored on the link first, and
        // the three-byte frame, with no checksum, is rebuilt only if that succeeds.
        if (this.stage != Stage.JHJK_STAGE_SET_WEIGHT_UNIT) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_INVALID_CALL;
        } else {
            log += ": ";
            // 将外部配置的单位保存到缓存
            error = link.setProfileValue(ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), unit.getCode());
            if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
                byte[] sb = new byte[3];
                sb[0] = command.getCode();
                sb[1] = ProfileItem.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
                sb[2] = unit.getCode();
                frame(sb, sb.length);
            }
        }
        return error;
    }

    public void start() {
        // Each call makes a new Timer because a cancelled one cannot be scheduled again, so start
        // can follow stop. The frame is sent once right away, then TickTask resends it every
        // tickInterval ms from one interval later. payload must be set, so the user-info stage
        // needs a successful setUserInfo first.
        timer = new Timer();
        String str = hexDump(payload, payloadLength) + "\n" + log;
        if (listener != null) {
            listener.onSendLog(str);
        }
        // 发送前默认给设备10ms停顿时间
        SystemClock.sleep(10);
        link.sendData(payload, payloadLength);
        timer.schedule(new TickTask(), tickInterval, tickInterval);
    }

    /**
     * Points the config-range request at any element, and must be called before start for the
     * device to see it. Only command, payload, profileItem and description change; log keeps the
     * text copied at construction until processResponse rebuilds it from the new description.
     */
    public void queryConfigRange(ProfileItem profileItem) {
        command = CommandCode.JHJK_QUERY_CONFIG_RANGE;
        byte sb[] = new byte[2];
        sb[0] = command.getCode();
        sb[1] = profileItem.getCode();
        frame(sb, 2);
        this.profileItem = profileItem;
        description = String.format("\u67e5\u8be2\u6570\u636e\u5143\u7d200x%02x\u7684\u53ef\u914d\u7f6e\u8303\u56f4", profileItem.getCode());
    }

    /* 停止并重置当前的流程
    */
    public void stop() {
        // timer is null if start never ran; cancel stops future ticks, but a tick that is already
        // running finishes.
        if (timer != null) {
            timer.cancel();
        }
        // 重置计时器
        elapsed = 0;
    }

    public void appendLog(String str) {
        // Text added before start goes out with onSendLog; processResponse replaces the whole log
        // when it begins, so text added between start and a reply is dropped.
        log += str;
    }

    // 主要工作，接收数据处理数据
    ScaleDevice.DeviceError processResponse(byte[] recv, int size) {
        // 打印日志
        log = hexDump(recv, size) + "\n" + description + ": ";
        // normalizeFrame works in place on recv: it removes the escape bytes and returns the new
        // length, or 0 when the frame does not end with 0x0d 0x0a. It runs before the try, so the
        // catch below does not cover it.
        size = normalizeFrame(recv, size);

        ScaleDevice.DeviceError error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;

        // Any exception from a parser, such as reading past the end of recv, becomes
        // JHJK_DEV_STAGE_FAILED, and the listener still receives the log built so far.
        try {
            switch (stage) {
                case JHJK_STAGE_QUERY_PROFILE:
                    error = handleProfileListResponse(recv, size);
                    break;
                case JHJK_STAGE_QUERY_CONFIGURABLE:
                    error = handleConfigurableResponse(recv, size);
                    break;
                case JHJK_STAGE_QUERY_CONFIG_RANGE:
                    error = handleConfigRangeResponse(recv, size);
                    break;
                case JHJK_STAGE_QUERY_WEIGHT:
                    error = handleWeightResponse(recv, size);
                    break;
                case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                    error = handleWeightSyncResponse(recv, size);
                    break;
                case JHJK_STAGE_SET_USER_INFO:
                    error = handleSetUserInfoResponse(recv, size);
                    break;
                case JHJK_STAGE_QUERY_FAT_RATION:
                    error = handleFatRatioResponse(recv, size);
                    break;
                case JHJK_STAGE_SET_CALIBRATION:
                    error = handleCalibrationResponse(recv, size);
                    break;
                case JHJK_STAGE_SET_MEASURE_DONE:
                    error = handleMeasureDoneResponse(recv, size);
                    break;
                case JHJK_STAGE_SET_WEIGHT_UNIT:
                    error = handleWeightUnitResponse(recv, size);
                    break;
                // The invalid stage has no parser and returns JHJK_DEV_STAGE_OK without reading
                // recv.
                default:
                    break;
            }
        } catch (Exception ex) {
            error = ScaleDevice.DeviceError.JHJK_DEV_STAGE_FAILED;
        }
        if (listener != null) {
            listener.onReceiveLog(log);
        }

        return error;
    }

    /**
     * Fixed at construction, it selects both the request the constructor prepares and the parser
     * processResponse uses; JHJK_STAGE_INVALID matches no case in either switch.
     */
    enum Stage {
        JHJK_STAGE_INVALID,
        JHJK_STAGE_SET_CALIBRATION, // 开始校准
        JHJK_STAGE_QUERY_PROFILE,  // 请求设备支持的所有数据元素
        JHJK_STAGE_QUERY_CONFIGURABLE, // 请求设备支持的可以配置的所有支持的数据元素
        JHJK_STAGE_QUERY_CONFIG_RANGE, // 请求数据元素的可配置范围
        JHJK_STAGE_QUERY_WEIGHT,      // 查询体重
        JHJK_STAGE_QUERY_WEIGHT_SYNC,      // 查询体重、单位和锁定标志
        JHJK_STAGE_SET_MEASURE_DONE, // 设置测试流结束
        JHJK_STAGE_SET_USER_INFO, // 提交用户的年龄性别和身高等信息
        JHJK_STAGE_QUERY_FAT_RATION, // 请求重量相关的所有数据元素支持的数据元素
        JHJK_STAGE_SET_WEIGHT_UNIT, // 设置重量单位为所需的单位
    }

    /**
     * Request command bytes; a valid reply starts with the doubled low nibble of the command's
     * complement, as isCommandCodeValid computes it.
     */
    enum CommandCode {
        JHJK_INVALID_CMD((byte) 0x00), // 无效的指令
        JHJK_QUERY_PROFILE_LIST((byte) 0x77), // 77指令请求数据元素列表
        JHJK_QUERY_CONFIGURABLE_PROFILE((byte) 0x66), // 66指令请求设备可配置的数据元素列表
        JHJK_QUERY_CONFIG_RANGE((byte) 0x55), // 55指令请求数据元素的可配置范围
        JHJK_QUERY_VALUE((byte) 0x11), // 11指令请求设备数据
        JHJK_WRITE_VALUE((byte) 0x22); // 22指令写入设备数据

        private final byte code;

        CommandCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
