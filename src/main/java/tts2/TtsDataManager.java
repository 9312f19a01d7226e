/*
 * Manages synthesized audio for queued utterances as a lazily created singleton that registers
 * itself for network events and keeps an audio directory under the app's files dir. Each non-empty
 * server segment becomes a SynthesisPacket forwarded to the shared SynthesisSession. The timestamp
 * path also appends the audio to a per-utterance .wav or .mp3 file, chosen by ChunkConfig's audio
 * type. It merges segment timestamps until the final segment, then reports progress, requests the
 * next utterance and publishes the merged timestamp. initAudioDir must run before the file
 * methods, or they log and return null or nothing.
 */
package tts2;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.customSynthesize.library.bean.SpeechSegment;
import com.zenvivo.customSynthesize.library.bean.Timestamp;
import com.zenvivo.customSynthesize.library.bean.Utterance;
import com.zenvivo.customSynthesize.library.network.NetworkStatusReceiver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.zenvivo.customSynthesize.library.config.ChunkConfig;
import common.DebugLog;
import com.zenvivo.customSynthesize.library.network.NetworkListener;
import synthesis.SynthesisError;
import synthesis.SynthesisPacket;
import session.SynthesisManager;
import synthesis.SynthesisSession;
import token.TokenManager;
import tts.TtsLog;

/**
 * TTS数据管理类
 */
public class TtsDataManager implements NetworkListener {

    /**
     * Created by the first getInstance call; the synchronized accessor keeps it to one instance.
     */
    private static TtsDataManager instance;
    /**
     * Null until initAudioDir succeeds; every file helper checks it through isAudioDirMissing.
     */
    private File audioDir;
    /**
     * Shared session that receives packets, progress, timeout stops, errors and timestamps from
     * this class.
     */
    private SynthesisSession session = SynthesisSession.getInstance();

    /**
     * Accumulates merged timestamps for the utterance being received. It is cleared when segment 1
     * arrives and published when the last segment arrives.
     */
    private Timestamp timestamp = null;

    private TtsDataManager() {
        // Registering here means the singleton gets connect and disconnect callbacks from the
        // first getInstance call onward.
        NetworkStatusReceiver.getInstance().addListener(this);
    }

    public static synchronized TtsDataManager getInstance() {
        if (instance == null) {
            instance = new TtsDataManager();
        }
        return instance;
    }

    private boolean isAudioDirMissing() {
        if (audioDir == null) {
            TtsLog.error("wav 文件路径未初始化");
            return true;
        }
        return false;
    }

    /**
     * 初始化文件路径
     */
    public void initAudioDir(Context context) {
        // Path stays empty if getFilesDir yields null. In that case audioDir keeps its previous
        // value and the method only logs.
        String path = "";
        File appDir = context.getFilesDir();
        if (appDir != null) {
            path = appDir.getAbsolutePath() + "/synthesize/audio";
        }
        if (TextUtils.isEmpty(path)) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "initFilePath TextUtils.isEmpty(wavDirPath)");
            return;
        }
        // The mkdirs result is ignored. If creation fails, the later createNewFile calls fail and
        // are logged in the save methods.
        audioDir = new File(path);
        if (!audioDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            audioDir.mkdirs();
        }
    }

    /**
     * 处理异常
     */
    public void dealException(SynthesisError exception) {
        // The connection is closed and the token flag cleared before the partial audio file is
        // removed. The session is told last, so its error handling runs after this cleanup.
        DebugLog.error("TtsDataManager", "TtsDataManager", "dealException result =" + exception.getErrorInfo().getMessage());
        SynthesisManager.getInstance().closeSession();
        TokenManager.setHasToken(false);
        deleteUtteranceFile(exception.getUtterance());
        session.onError(exception);
    }

    /**
     * Deletes only the file matching the current audio type. A null utterance or an uninitialized
     * directory deletes nothing, and the delete result is ignored.
     */
    private void deleteUtteranceFile(Utterance utterance) {
        if (utterance != null) {
            File audioFile = getAudioFileForId(utterance.getUtteranceId());
            if (audioFile != null) {
                //noinspection ResultOfMethodCallIgnored
                audioFile.delete();
            }
        }
    }

    /**
     * 处理服务器返回的合成数据
     *
     * @param resultPackage 数据包
     * @param packageInfo   数据包信息
     * @param utterance     文本
     */
    public synchronized void handleSynthesisResult(byte[] resultPackage, SpeechSegment packageInfo, Utterance utterance) {
        // This path forwards each non-empty segment to the session without writing audio. getStart
        // gives this segment's order and getEnd the total count; for example, start 3 with end 3
        // marks the final segment.
        if (resultPackage == null || packageInfo == null) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "dealSynthesisResultWithFile dataPackage == null || rawResult == null");
            return;
        }
        TtsLog.debug(resultPackage.length + "数据包长度");
        int packageOrder = packageInfo.getStart();
        int packageTotalCount = packageInfo.getEnd();
        boolean isResultExist = packageInfo.isFinished();
        if (resultPackage.length > 0) {
            // Progress is reported once, when the first segment (order 1) arrives.
            if (packageOrder == 1) {
                if (session != null) {
                    session.notifyProgress();
                }
            }
            boolean isFinish = packageTotalCount == packageOrder;
            SynthesisPacket packageToSend = new SynthesisPacket(packageTotalCount,
                    packageOrder, isFinish,
                    packageInfo.getPhonetics(),
                    packageInfo.getText(),
                    resultPackage, utterance);
            if (session != null) {
                DebugLog.info("TtsDataManager", "TtsDataManager", "sendReceiveInfo" + packageToSend);
                session.sendReceiveInfo(packageToSend);
            }
            // Another request starts only when the last segment arrives, the info reports
            // finished, and utterances remain queued. Otherwise the send chain stops here.
            if (packageOrder == packageTotalCount && isResultExist) {
                if (!UtteranceQueue.getInstance().isEmpty()) {
                    DebugLog.info("TtsDataManager", "TtsDataManager", "未发送完毕，继续发送");
                    TtsFileUtils.writeSysLog("startSynthesis --> 307 ");
                    SynthesisManager.getInstance().sendInitialRequest();
                }
            }
        }
    }

    /**
     * Appends everything after the packet's first four bytes to the utterance's .mp3 file. For
     * example, a 1004-byte packet appends 1000 bytes, and a packet of 4 bytes or fewer writes
     * nothing.
     */
    private void saveMp3(String utteranceId,byte[] audioData) {
        if (isAudioDirMissing()) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "saveMp3File hasInit");
            return;
        }
        File mp3File = getMp3File(utteranceId);
        try {
            if (!mp3File.exists()) {
                boolean newFile = mp3File.createNewFile();
                if (!newFile) {
                    DebugLog.error("TtsDataManager", "TtsDataManager", "saveMp3File !mp3File.createNewFile()");
                    return;
                }
            }
            int mp3Len = audioData.length - 4;
            if (mp3Len > 0) {
                byte[] mp3Data = new byte[mp3Len];
                System.arraycopy(audioData, 4, mp3Data, 0, mp3Data.length);
                // Seeking to the current length makes every write an append, so segments land in
                // arrival order.
                try (RandomAccessFile accessFile = new RandomAccessFile(mp3File, "rw")) {
                    accessFile.seek(accessFile.length());
                    accessFile.write(mp3Data);
                }
                DebugLog.info("TtsDataManager", "TtsDataManager", "saveMp3File success: name=" + mp3File.getName() + ", length=" + mp3File.length());
                TtsLog.debug("saveMp3File：" + mp3File.getName());
                TtsLog.debug("saveMp3File size：" + mp3File.length());
            } else {
                DebugLog.error("TtsDataManager", "TtsDataManager", "saveMp3File 数据包太短");
            }
        } catch (IOException e) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "saveMp3File IOException e=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds one .wav per utterance from successive packets. After the first packet, a packet of
     * 44 bytes or fewer adds nothing and is only logged; a 1044-byte packet adds 1000 bytes.
     */
    private void saveWav(String utteranceId, byte[] dataPackage) {
        if (isAudioDirMissing()) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "saveWavFile hasInit");
            return;
        }
        File wavFile = getWavFile(utteranceId);
        try {
            if (!wavFile.exists()) {
                boolean newFile = wavFile.createNewFile();
                if (!newFile) {
                    DebugLog.error("TtsDataManager", "TtsDataManager", "saveWavFile !wavFile.createNewFile()");
                    return;
                }
            }
            // Opened in try-with-resources, so the file handle is closed even if a write fails.
            try (RandomAccessFile accessFile = new RandomAccessFile(wavFile, "rw")) {
                long length = accessFile.length();
                accessFile.seek(length);
                // 首个数据包整包写入，后续数据包跳过44字节的wav头
                if (length == 0) {
                    accessFile.write(dataPackage);
                } else {
                    if (dataPackage.length > 44) {
                        accessFile.write(dataPackage, 44, dataPackage.length - 44);
                    } else {
                        DebugLog.error("TtsDataManager", "TtsDataManager", "saveWavFile dataPackage too short");
                    }
                }
            }
            // The logged head is capped at the packet length, so packets shorter than 44 bytes do
            // not overrun the array.
            int headLen = Math.min(44, dataPackage.length);
            String result = new String(dataPackage, 0, headLen);
            DebugLog.info("TtsDataManager", "TtsDataManager", "saveWavFile 合成片段：name=" + wavFile.getName() + ", length=" + wavFile.length() + ", data=" + result);
            TtsLog.debugTagged("saveWavFile：" + result,"语音合成数据管理");
            TtsLog.debugTagged("saveWavFile：" + wavFile.getName(),"语音合成数据管理");
            TtsLog.debugTagged("saveWavFile size：" + wavFile.length(),"语音合成数据管理");
            // Runs after the try-with-resources has closed the file, so it works on the file with
            // this packet already appended.
            TtsFileUtils.fixWavHeader(wavFile);
        } catch (IOException e) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "saveWavFile IOException e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Only builds the path; nothing is created on disk.
     */
    public File getMp3File(String utteranceId) {
        if (isAudioDirMissing()) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "getMp3File hasInit");
            return null;
        }
        return new File(audioDir, utteranceId + ".mp3");
    }

    /**
     * Audio type 0 selects the .wav name and any other value the .mp3 name. Returns null before
     * initAudioDir has run.
     */
    public File getAudioFile(String utteranceId) {
        return ChunkConfig.getInstance().getAudioType() == 0 ? getWavFile(utteranceId) : getMp3File(utteranceId);
    }

    /**
     * 处理服务器返回的合成数据，保存音频并合并时间戳
     *
     * @param resultPackage 数据包
     * @param packageInfo   数据包信息
     * @param utterance     文本
     */
    public synchronized void handleSynthesisResultWithTimestamp(byte[] resultPackage, SpeechSegment packageInfo,Utterance utterance) {

        // Both result handlers are synchronized on this instance, so segments are written and
        // merged one at a time.
        if (resultPackage == null || packageInfo == null) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "dealSynthesisResultWithFile dataPackage == null || rawResult == null");
            return;
        }
        TtsLog.debug(resultPackage.length + "数据包长度");
        int packageOrder = packageInfo.getStart();
        int packageTotalCount = packageInfo.getEnd();
        if (resultPackage.length > 0) {

            TtsLog.debug("packageOrder before：" + packageOrder);
            TtsLog.debug("packageTotalCount ：" + packageTotalCount);
            // Order 1 starts a new utterance: the timeout is stopped and the accumulator reset, so
            // timestamps from the previous utterance are not merged in.
            if (packageOrder == 1) {
                //关闭计数器
                DebugLog.info("TtsDataManager", "TtsDataManager", "rawPackageOrder == 111111 stopTimeoutTask");
                session.stopTimeoutTask();
                TtsFileUtils.writeSysLog("收到第一个数据包,停止超时计时");
                TtsLog.debug("收到第一个数据包，停止超时计时");
                timestamp = null;
            }

            TtsLog.debug("调用  dealResultAndAddToList ：" + packageInfo);
            // Audio is saved under the id of the utterance UtteranceQueue marks as processing, not
            // under the utterance argument, which only goes into the packet. With no processing
            // utterance, the segment is dropped before saving or forwarding.
            Utterance curUtterance = UtteranceQueue.getInstance().getProcessingUtterance();
            if (curUtterance == null) {
                return;
            }
            String utteranceId = curUtterance.getUtteranceId();
            DebugLog.info("TtsDataManager", "TtsDataManager", "hasNotReachSendCount getAudioType" + ChunkConfig.getInstance().getAudioType());
            if (ChunkConfig.getInstance().getAudioType() == 0) {
                saveWav(utteranceId, resultPackage);
            }else {
                saveMp3(utteranceId,resultPackage);
            }
            boolean hasUploadSuccess = packageOrder == packageTotalCount;
            SynthesisPacket packageToSend = new SynthesisPacket(packageTotalCount, packageOrder, hasUploadSuccess, packageInfo.getPhonetics(), packageInfo.getText(),
                    resultPackage, utterance);
            session.sendReceiveInfo(packageToSend);
            // The segment's timestamp gets the packet's children before merging. On the first
            // segment, merge is called with a null accumulator.
            Timestamp temp = packageInfo.getTimestamp();
            temp.setChildren(packageToSend.getChildren());
            timestamp = Timestamp.merge(timestamp, temp);
            // On the last segment (order equals total, for example 5 of 5), progress is reported
            // and the next request is started without checking whether the queue is empty. The
            // merged timestamp is then handed to the session under the processing id.
            if (hasUploadSuccess) {
                session.notifyProgress();
                SynthesisManager.getInstance().sendInitialRequest();
                DebugLog.info("TtsDataManager", "TtsDataManager", "sendReceiveInfo" + packageToSend);
                TtsLog.debug("timeStamp OK:" + timestamp);
                session.onTimestampReady(utteranceId, timestamp);
            }

        }
    }

    /**
     * 获取对应id的文件  注意这个方法不生成任何新的文件
     *
     * @param utteranceId id
     * @return file
     */
    public File getAudioFileForId(String utteranceId) {
        return ChunkConfig.getInstance().getAudioType() == 0 ? getWavFile(utteranceId) : getMp3File(utteranceId);
    }

    /**
     * 删除音频目录下的文件
     */
    public void deleteAudioFiles() {
        DebugLog.info("TtsDataManager", "TtsDataManager", "deleteAudioFiles");
        // The keep-files setting is checked first, so nothing is deleted when it is on, even if
        // the directory is set.
        if (ChunkConfig.getInstance().isKeepAudioFiles()) {
            return;
        }
        if (isAudioDirMissing()) {
            DebugLog.info("TtsDataManager", "TtsDataManager", "deleteAudioFiles hasInit()");
            return;
        }
        TtsLog.debug("deleteAudioFiles");
        // Only direct entries of the directory are deleted. listFiles may return null, and
        // deleteFile accepts that.
        File[] files = audioDir.listFiles();
        deleteFile(files);
    }

    public File getWavFile(String utteranceId) {
        if (isAudioDirMissing()) {
            DebugLog.error("TtsDataManager", "TtsDataManager", "getWavFile hasInit");
            return null;
        }
        return new File(audioDir, utteranceId + ".wav");
    }

    /**
     * 删除给定的文件
     *
     * @param files 音频文件
     */
    private void deleteFile(File[] files) {
        if (files != null) {
            for (File f : files) {
                if (f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
        // Disconnection is only logged; synthesis in progress is not stopped here.
        TtsLog.error("语音合成--网络连接已断开");
    }
}
