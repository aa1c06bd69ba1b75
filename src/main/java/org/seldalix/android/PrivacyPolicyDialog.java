/*
 * Gates the app behind a one-time privacy consent, stored as a boolean in a private
 * SharedPreferences file. A caller checks hasAcceptedPrivacyPolicy and, when it returns false,
 * calls showPrivacyPolicyDialog. That dialog shows the HTML policy and reports the user's choice
 * through PrivacyPolicyCallback. Only the accept button writes the flag; declining leaves stored
 * state untouched, so a later check still returns false. setPrivacyPolicyAccepted and
 * clearPrivacyAcceptance write or remove the same key directly, without the dialog.
 */
package org.seldalix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyPolicyDialog {
    
    /**
     * Every method here reads or writes this file name and key, so renaming either makes earlier
     * consent invisible and users who accepted would be asked again.
     */
    private static final String PREFS_NAME = "SeldalixPrivacyPrefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_policy_accepted";
    
    /**
     * Each button press delivers exactly one of these two calls, and the dialog is already
     * dismissed when it arrives.
     */
    public interface PrivacyPolicyCallback {
        void onAccepted();
        void onRejected();
    }
    
    /**
     * 检查用户是否已经同意隐私政策
     */
    public static boolean hasAcceptedPrivacyPolicy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key defaults to false, so a fresh install and a cleared record both count as
        // not accepted.
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }
    
    /**
     * 显示隐私政策弹窗
     */
    public static void showPrivacyPolicyDialog(Context context, PrivacyPolicyCallback callback) {
        final Dialog dialog = new Dialog(context, R.style.ModernDialogTheme);
        
        // Inflating with a null parent drops the layout's root layout params, which is why the
        // window size is set explicitly below.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_policy, null);
        dialog.setContentView(contentView);
        
        Window window = dialog.getWindow();
        if (window != null) {
            // The dialog fills the screen width, while its height follows the inflated content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        TextView tvContent = contentView.findViewById(R.id.tv_privacy_content);
        Button btnAccept = contentView.findViewById(R.id.btn_accept);
        Button btnDecline = contentView.findViewById(R.id.btn_decline);
        
        // 设置隐私政策内容
        tvContent.setText(Html.fromHtml("<h1>隐私政策</h1><div>更新日期：<strong>2025/7/24</strong></div><div>生效日期：<strong>2025/7/24</strong></div><h2>导言</h2><p><i>小小的身影，重叠的内心</i> 是一款由 <i>示例工作室</i> （以下简称“我们”）提供的产品。您在使用我们的服务时，我们可能会收集和使用您的相关信息。我们希望通过本《隐私政策》向您说明，在使用我们的服务时，我们如何收集、使用、储存和分享这些信息，以及我们为您提供的访问、更新、控制和保护这些信息的方式。本《隐私政策》与您所使用的 <i>小小的身影，重叠的内心</i> 服务息息相关，希望您仔细阅读，在需要时，按照本《隐私政策》的指引，作出您认为适当的选择。本《隐私政策》中涉及的相关技术词汇，我们尽量以简明扼要的表述，并提供进一步说明的链接，以便您的理解。</p><p><strong>您使用或继续使用我们的服务，即意味着同意我们按照本《隐私政策》收集、使用、储存和分享您的相关信息。</strong></p><p>如对本《隐私政策》或相关事宜有任何问题，请通过 <strong>contact@studio.example</strong> 与我们联系。</p><h2>1. 我们收集的信息</h2><p>我们或我们的第三方合作伙伴提供服务时，可能会收集、储存和使用下列与您有关的信息。如果您不提供相关信息，可能无法注册成为我们的用户或无法享受我们提供的某些服务，或者无法达到相关服务拟达到的效果。</p><p>我们接入的第三方SDK：</p><ul><li> video_play_edit_sdk<dl><dt>使用目的：</dt><dd>SDK会获取设备传感器，调用底层硬件编解码器，用于优化游戏内演出效果 </dd></dl></li><h2>2. 信息的存储</h2><strong>2.1 信息存储的方式和期限</strong><ul><li>我们会通过安全的方式存储您的信息，包括本地存储（例如利用APP进行数据缓存）、数据库和服务器日志。</li><li>一般情况下，我们只会在为实现服务目的所必需的时间内或法律法规规定的条件下存储您的个人信息。</li></ul><strong>2.2 信息存储的地域</strong><ul><li>我们会按照法律法规规定，将境内收集的用户个人信息存储于中国境内。</li><li>目前我们不会跨境传输或存储您的个人信息。将来如需跨境传输或存储的，我们会向您告知信息出境的目的、接收方、安全保证措施和安全风险，并征得您的同意。</li></ul><strong>2.3 产品或服务停止运营时的通知</strong><ul><li>当我们的产品或服务发生停止运营的情况时，我们将以推送通知、公告等形式通知您，并在合理期限内删除您的个人信息或进行匿名化处理，法律法规另有规定的除外。</li></ul><h2>3. 信息安全</h2><p>我们使用各种安全技术和程序，以防信息的丢失、不当使用、未经授权阅览或披露。例如，在某些服务中，我们将利用加密技术（例如SSL）来保护您提供的个人信息。但请您理解，由于技术的限制以及可能存在的各种恶意手段，在互联网行业，即便竭尽所能加强安全措施，也不可能始终保证信息百分之百的安全。您需要了解，您接入我们的服务所用的系统和通讯网络，有可能因我们可控范围外的因素而出现问题。</p><h2>4. 我们如何使用信息</h2><p>我们可能将在向您提供服务的过程之中所收集的信息用作下列用途：</p><ul><li>向您提供服务；</li><li>在我们提供服务时，用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保我们向您提供的产品和服务的安全性；</li><li>帮助我们设计新服务，改善我们现有服务；</li><li>使我们更加了解您如何接入和使用我们的服务，从而针对性地回应您的个性化需求，例如语言设定、位置设定、个性化的帮助服务和指示，或对您和其他用户作出其他方面的回应；</li><li>向您提供与您更加相关的广告以替代普遍投放的广告；</li><li>评估我们服务中的广告和其他促销及推广活动的效果，并加以改善；</li><li>软件认证或管理软件升级；</li><li>让您参与有关我们产品和服务的调查。</li></ul><h2>5. 信息共享</h2><p>目前，我们不会主动共享或转让您的个人信息至第三方，如存在其他共享或转让您的个人信息或您需要我们将您的个人信息共享或转让至第三方情形时，我们会直接或确认第三方征得您对上述行为的明示同意。</p><p>为了投放广告，评估、优化广告投放效果等目的，我们需要向广告主及其代理商等第三方合作伙伴共享您的部分数据，要求其严格遵守我们关于数据隐私保护的措施与要求，包括但不限于根据数据保护协议、承诺书及相关数据处理政策进行处理，避免识别出个人身份，保障隐私安全。</p><p>我们不会向合作伙伴分享可用于识别您个人身份的信息（例如您的姓名或电子邮件地址），除非您明确授权。</p><p>我们不会对外公开披露所收集的个人信息，如必须公开披露时，我们会向您告知此次公开披露的目的、披露信息的类型及可能涉及的敏感信息，并征得您的明示同意。</p><p>随着我们业务的持续发展，我们有可能进行合并、收购、资产转让等交易，我们将告知您相关情形，按照法律法规及不低于本《隐私政策》所要求的标准继续保护或要求新的控制者继续保护您的个人信息。</p><p>另外，根据相关法律法规及国家标准，以下情形中，我们可能会共享、转让、公开披露个人信息无需事先征得您的授权同意：</p><ul><li>与国家安全、国防安全直接相关的；</li><li>与公共安全、公共卫生、重大公共利益直接相关的；</li><li>犯罪侦查、起诉、审判和判决执行等直接相关的；</li><li>出于维护个人信息主体或其他个人的生命、财产等重大合法权益但又很难得到本人同意的；</li><li>个人信息主体自行向社会公众公开个人信息的；</li><li>从合法公开披露的信息中收集个人信息的，如合法的新闻报道、政府信息公开等渠道。</li></ul><h2>6. 您的权利</h2><p>在您使用我们的服务期间，我们可能会视产品具体情况为您提供相应的操作设置，以便您可以查询、删除、更正或撤回您的相关个人信息，您可参考相应的具体指引进行操作。此外，我们还设置了投诉举报渠道，您的意见将会得到及时的处理。如果您无法通过上述途径和方式行使您的个人信息主体权利，您可以通过本《隐私政策》中提供的联系方式提出您的请求，我们会按照法律法规的规定予以反馈。</p><h2>7. 变更</h2><p>我们可能适时修订本《隐私政策》的条款。当变更发生时，我们会在版本更新时向您提示新的《隐私政策》，并向您说明生效日期。请您仔细阅读变更后的《隐私政策》内容，<strong>若您继续使用我们的服务，即表示您同意我们按照更新后的《隐私政策》处理您的个人信息。</strong></p><h2>8. 未成年人保护</h2><p>我们鼓励父母或监护人指导未满十八岁的未成年人使用我们的服务。我们建议未成年人鼓励他们的父母或监护人阅读本《隐私政策》，并建议未成年人在提交的个人信息之前寻求父母或监护人的同意和指导。</p>"));
        // LinkMovementMethod makes any link spans clickable and lets the long text scroll inside
        // the TextView.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        
        // 同意按钮点击事件
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a hasAcceptedPrivacyPolicy call made from onAccepted already sees
                // true.
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(KEY_PRIVACY_ACCEPTED, true);
                editor.apply();
                
                // The dialog is gone before onAccepted runs, so the callback can move on to other
                // UI without this window on top.
                dialog.dismiss();
                
                // A null callback is allowed; consent is still saved, and the caller simply gets
                // no notification.
                if (callback != null) {
                    callback.onAccepted();
                }
            }
        });
        
        // 拒绝按钮点击事件
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is persisted on decline, so the flag keeps whatever value it had before,
                // often absent and therefore false.
                dialog.dismiss();
                
                if (callback != null) {
                    callback.onRejected();
                }
            }
        });
        
        // 设置对话框不可取消
        dialog.setCancelable(false);
        
        // With cancel disabled, back presses and outside touches do nothing, so the two buttons
        // are the only way out, and one callback method always fires.
        dialog.show();
    }
    
    /**
     * 设置隐私政策同意状态
     */
    public static void setPrivacyPolicyAccepted(Context context, boolean accepted) {
        // Lets code outside the dialog set consent either way; storing false reads the same as
        // having no record.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_PRIVACY_ACCEPTED, accepted);
        editor.apply();
    }
    
    /**
     * 清除隐私政策同意记录
     */
    public static void clearPrivacyAcceptance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key, rather than writing false, makes hasAcceptedPrivacyPolicy fall back to
        // its default of false.
        editor.remove(KEY_PRIVACY_ACCEPTED);
        editor.apply();
    }
}
